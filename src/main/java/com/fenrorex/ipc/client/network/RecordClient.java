/*
 * Network counterpart of the local record client, sending the same start, audio and stop packets
 * through the TCP Client. A session is connect, startRecord with parameter bytes, sendAudio for
 * each chunk, stopRecord, then disconnect; each send returns false when not connected or when the
 * write fails.
 */
package com.fenrorex.ipc.client.network;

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

    private boolean sendCommand(byte cmd, byte[] data) {
        Packet packet = new Packet(cmd, data);
        byte[] command = packet.getPacketBytes();
        return mClient.write(command, 0, command.length);
    }
}
