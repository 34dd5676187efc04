/*
 * Sends recording commands to the server over a local socket named SERVER_URL, each wrapped in a
 * Packet with pid 0. connect returns at once, usually while the client is still connecting, and
 * any send made before the client reaches STATE_CONNECTED returns false.
 */
package com.fenrorex.ipc.client.local;

import com.fenrorex.ipc.protocol.Packet;

import static com.fenrorex.ipc.IPCConstant.CMD_AUDIO_DATA;
import static com.fenrorex.ipc.IPCConstant.CMD_START_AUDIO;
import static com.fenrorex.ipc.IPCConstant.CMD_STOP_AUDIO;
import static com.fenrorex.ipc.IPCConstant.SERVER_URL;

public class RecordClient {

    private Client mClient;

    public RecordClient() {
        mClient = new Client();
    }

    public int connect() {
        return mClient.connect(SERVER_URL);
    }

    public boolean startRecord(byte[] params) {
        return sendCommand(CMD_START_AUDIO, params);
    }

    public boolean stopRecord() {
        return sendCommand(CMD_STOP_AUDIO, null);
    }

    public boolean sendAudio(byte[] audio) {
        return sendCommand(CMD_AUDIO_DATA, audio);
    }

    public void disconnect() {
        mClient.disconnect();
    }

    /**
     * stopRecord passes null data, which becomes a 9-byte packet with only the header.
     */
    private boolean sendCommand(byte cmd, byte[] data) {
        Packet packet = new Packet(cmd, data);
        byte[] command = packet.getPacketBytes();
        return mClient.write(command, 0, command.length);
    }
}
