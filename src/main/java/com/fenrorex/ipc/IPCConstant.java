package com.fenrorex.ipc;

/**
 * Shared constants for the IPC link: socket endpoints, timeouts, packet field layout and command
 * codes.
 */
public class IPCConstant {

    /**
     * Used by the network client, which always connects here on SERVER_PORT and ignores the url it
     * is given, and by the Server, which listens only here.
     */
    public static final String LOCALHOST = "127.0.0.1";

    /**
     * socket server url
     */
    public static final String SERVER_URL = "com.fenrorex.ipc";

    /**
     * socket connection state: disconnected
     */
    public static int STATE_DISCONNECTED = 1;
    /**
     * socket connection state: connected
     */
    public static int STATE_CONNECTED = 0;
    /**
     * socket connection state: connecting
     */
    public static int STATE_CONNECTING = 2;
    /**
     * socket server port
     */
    public static final int SERVER_PORT = 20198;
    /**
     * socket connection timeout: millisecond
     */
    public static final int CONNECT_TIMEOUT = 6000;
    /**
     * socket read timeout: millisecond
     */
    public static final int READ_TIMEOUT = 6000;
    /**
     * socket write timeout: millisecond
     */
    public static final int WRITE_TIMEOUT = 6000;
    /**
     * ipc packet head
     */
    public static final byte[] HEAD = {0x20, 0x19};
    /**
     * length field -- bytes
     */
    public static final int LENGTH_BYTE = 2;
    /**
     * head field -- bytes
     */
    public static final int HEAD_BYTE = 2;
    /**
     * pid field -- bytes
     */
    public static final int PID_BYTE = 2;
    /**
     * crc field -- bytes
     */
    public static final int CRC_BYTE = 2;
    /**
     * command field -- bytes
     */
    public static final int CMD_BYTE = 1;
    /**
     * head start index
     */
    public static final int INDEX_HEAD = 0;
    /**
     * pid start index
     */
    public static final int INDEX_PID = INDEX_HEAD + HEAD_BYTE;
    /**
     * command start index
     */
    public static final int INDEX_CMD = INDEX_PID + PID_BYTE;
    /**
     * length start index
     */
    public static final int INDEX_LENGTH = INDEX_CMD + CMD_BYTE;
    /**
     * crc start index
     */
    public static final int INDEX_CRC = INDEX_LENGTH + LENGTH_BYTE;
    /**
     * data start index
     */
    public static final int INDEX_DATA = INDEX_CRC + CRC_BYTE;

    /**
     * Smallest valid packet is the 9-byte header with no data: head 2 + pid 2 + cmd 1 + length 2 +
     * crc 2.
     */
    public static final int PACKET_MIN_BYTE = INDEX_DATA;

    /**
     * command audio data
     */
    public static final byte CMD_AUDIO_DATA = 1;
    /**
     * command start audio
     */
    public static final byte CMD_START_AUDIO = 2;
    /**
     * command pause audio
     */
    public static final byte CMD_PAUSE_AUDIO = 3;
    /**
     * command stop audio
     */
    public static final byte CMD_STOP_AUDIO = 4;
    /**
     * command video data
     */
    public static final byte CMD_VIDEO_DATA = 11;
    /**
     * command start video
     */
    public static final byte CMD_START_VIDEO = 12;
    /**
     * command pause video
     */
    public static final byte CMD_PAUSE_VIDEO = 13;
    /**
     * command stop video
     */
    public static final byte CMD_STOP_VIDEO = 14;
}
