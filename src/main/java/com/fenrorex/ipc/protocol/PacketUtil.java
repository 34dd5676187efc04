package com.fenrorex.ipc.protocol;

/**
 * Byte helpers for the packet fields; two-byte values are high byte first.
 */
public class PacketUtil {

    /**
     * The low 16 bits of value as 2 bytes, high byte first.
     */
    public static byte[] intTo2Bytes(int value) {
        // Higher bits are dropped: 0x12345 gives {0x23, 0x45}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * 2 bytes, high byte first, back to a short.
     */
    public static short bytesToShort(byte[] bytes) {
        // The masks keep negative bytes from sign-extending, so {0x80, 0x00} gives -32768.
        return (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
    }

    /**
     * CRC-16 of the bytes as 2 bytes, high byte first.
     */
    public static byte[] getCrcBytes(byte[] bytes) {
        return intTo2Bytes(CRC.getCRC16(bytes));
    }
}
