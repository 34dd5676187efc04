/*
 * Checks the Packet byte format by a round trip through its bytes, checks that short or truncated
 * input gives null, and pins CRC.getCRC16 to fixed check values.
 */
package com.fenrorex.ipc.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class PacketTest {

    @Test
    public void packetComesBackTheSameThroughItsBytes() {
        byte[] data = {1, 2, (byte) 0x80, (byte) 0xff};
        byte[] bytes = new Packet((short) 0x1234, (byte) 2, data).getPacketBytes();

        Packet packet = Packet.bytesToPacket(bytes);

        assertEquals(0x1234, packet.getPid());
        assertEquals(2, packet.getCommand());
        assertEquals(data.length, packet.getLength());
        assertArrayEquals(data, packet.getData());
        // The stored CRC must equal the CRC-16 of the first seven encoded bytes.
        assertArrayEquals(PacketUtil.getCrcBytes(Arrays.copyOf(bytes, 7)), packet.getCrc());
    }

    @Test
    public void shortOrTruncatedBytesGiveNoPacket() {
        byte[] bytes = new Packet((byte) 1, new byte[]{1, 2, 3}).getPacketBytes();

        // Eight bytes are too few for any packet, and a full packet missing its last byte also
        // gives null rather than a partial packet.
        assertNull(Packet.bytesToPacket(Arrays.copyOf(bytes, 8)));
        assertNull(Packet.bytesToPacket(Arrays.copyOf(bytes, bytes.length - 1)));
    }

    @Test
    public void crc16CheckValues() {
        // Known results for fixed inputs fix which CRC-16 variant getCRC16 computes.
        assertEquals(0x4B37, CRC.getCRC16("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0xE0BE, CRC.getCRC16(new byte[]{(byte) 0x80}));
    }
}
