/*
 * Encodes and decodes the frame sent between the record clients and the server: a 2-byte head, a
 * 2-byte pid, a 1-byte command, a 2-byte data length, a 2-byte CRC, then the data. getPacketBytes
 * builds the wire bytes from the fields. The static bytesToPacket rebuilds a Packet from one whole
 * frame and returns null when the bytes are too short for the header or for the declared data
 * length. PacketUtil supplies the two-byte conversions and the CRC bytes.
 */
package com.fenrorex.ipc.protocol;

import java.util.Arrays;

import static com.fenrorex.ipc.IPCConstant.CRC_BYTE;
import static com.fenrorex.ipc.IPCConstant.HEAD;
import static com.fenrorex.ipc.IPCConstant.HEAD_BYTE;
import static com.fenrorex.ipc.IPCConstant.INDEX_CMD;
import static com.fenrorex.ipc.IPCConstant.INDEX_CRC;
import static com.fenrorex.ipc.IPCConstant.INDEX_DATA;
import static com.fenrorex.ipc.IPCConstant.INDEX_LENGTH;
import static com.fenrorex.ipc.IPCConstant.INDEX_PID;
import static com.fenrorex.ipc.IPCConstant.LENGTH_BYTE;
import static com.fenrorex.ipc.IPCConstant.PACKET_MIN_BYTE;
import static com.fenrorex.ipc.IPCConstant.PID_BYTE;

public class Packet {

    /**
     * head : 2 bytes ，fixed “0x20 0x19”
     */
    private byte[] head = HEAD;
    /**
     * pid : 2 bytes
     */
    private short pid;
    /**
     * command : 1 byte
     */
    private byte command;
    /**
     * length : 2 bytes
     */
    private short length = 0;
    /**
     * crc : 2 bytes
     */
    private byte[] crc = new byte[CRC_BYTE];
    /**
     * data
     */
    private byte[] data;

    public Packet(){
        this((byte)0,null);
    }

    /**
     * Uses pid 0; both record clients build their packets through this constructor.
     */
    public Packet(byte command, byte[] data) {
        this((short)0, command, data);
    }

    public Packet(short pid, byte command, byte[] data){
        this.pid = pid;
        this.command = command;
        this.data = data;
    }

    public byte[] getPacketBytes(){
        int dlen = data == null ? 0 : data.length;
        // The field holds the whole frame size, 9 header bytes plus the data: 3 data bytes give
        // 12. The length field written below holds only dlen, which is 3 here.
        length = (short)(INDEX_DATA + dlen);
        byte[] packet = new byte[length];
        System.arraycopy(head, 0, packet, 0, HEAD_BYTE);

        byte[] pidBytes = PacketUtil.intTo2Bytes(pid);
        System.arraycopy(pidBytes, 0, packet, INDEX_PID, PID_BYTE);

        packet[INDEX_CMD] = command;

        byte[] dlenBytes = PacketUtil.intTo2Bytes(dlen);
        System.arraycopy(dlenBytes, 0, packet, INDEX_LENGTH, LENGTH_BYTE);

        // The CRC covers only the first 7 bytes (head, pid, command, length) and not the data, so
        // it must be taken after those fields are written.
        byte[] tmp = new byte[INDEX_CRC];
        System.arraycopy(packet, 0, tmp, 0, tmp.length);
        crc = PacketUtil.getCrcBytes(tmp);

        System.arraycopy(crc, 0, packet, INDEX_CRC, CRC_BYTE);

        // With null or empty data the frame ends after the CRC, at 9 bytes.
        if(dlen > 0)
            System.arraycopy(data, 0, packet, INDEX_DATA, dlen);

        return packet;
    }

    public byte[] getHead() {
        return head;
    }

    public void setHead(byte[] head) {
        this.head = head;
    }

    public short getPid() {
        return pid;
    }

    public void setPid(short pid) {
        this.pid = pid;
    }

    public byte getCommand() {
        return command;
    }

    public void setCommand(byte command) {
        this.command = command;
    }

    public short getLength() {
        return length;
    }

    public void setLength(short length) {
        this.length = length;
    }

    public byte[] getCrc() {
        return crc;
    }

    public void setCrc(byte[] crc) {
        this.crc = crc;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Packet{" +
                "head=" + Arrays.toString(head) +
                ", pid=" + pid +
                ", command=" + command +
                ", length=" + length +
                ", crc=" + Arrays.toString(crc) +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    /**
     * Expects a frame that starts at the head; bytes past the header plus the declared data length
     * are ignored.
     */
    public static Packet bytesToPacket(byte[] bytes){
        int length = bytes == null ? 0 : bytes.length;
        Packet packet = null;
        if(length >= PACKET_MIN_BYTE){
            packet = new Packet();
            byte[] head = new byte[HEAD_BYTE];
            System.arraycopy(bytes, 0, head, 0, head.length);
            packet.setHead(head);

            byte[] pid = new byte[PID_BYTE];
            System.arraycopy(bytes, INDEX_PID, pid, 0, pid.length);
            packet.setPid(PacketUtil.bytesToShort(pid));

            byte cmd = bytes[INDEX_CMD];
            packet.setCommand(cmd);

            byte[] crc = new byte[CRC_BYTE];
            System.arraycopy(bytes, INDEX_CRC, crc, 0, crc.length);

            // The head and CRC are stored as received.
            packet.setCrc(crc);

            byte[] dlen = new byte[LENGTH_BYTE];
            System.arraycopy(bytes, INDEX_LENGTH, dlen, 0, dlen.length);

            short len = PacketUtil.bytesToShort(dlen);

            // Rejects a declared data length larger than the bytes after the header: with 12 bytes
            // in, len may be at most 3.
            if(len > length - INDEX_DATA){
                return null;
            }

            // Here length stores only the data length, whereas getPacketBytes stores the whole
            // frame size; when len is 0, data stays null.
            if(len > 0){
                packet.setLength(len);
                byte[] dat = new byte[len];
                System.arraycopy(bytes, INDEX_DATA, dat, 0, dat.length);
                packet.setData(dat);
            }else{
                packet.setLength((short) 0);
            }
        }
        return packet;
    }

}
