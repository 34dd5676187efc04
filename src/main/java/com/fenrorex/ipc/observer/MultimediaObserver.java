/*
 * Process-wide receiver that calls accept on a Server with SERVER_URL and turns each Packet it
 * receives into calls on an IRecordCallback. The start, audio and stop audio commands map to
 * onStartRecord, onAudio and onStopRecord. The callback can be set or replaced at any time, and
 * packets that arrive while it is null are dropped.
 */
package com.fenrorex.ipc.observer;

import com.fenrorex.ipc.log.Logger;
import com.fenrorex.ipc.protocol.Packet;
import com.fenrorex.ipc.server.ICallback;
import com.fenrorex.ipc.server.Server;

import static com.fenrorex.ipc.IPCConstant.CMD_AUDIO_DATA;
import static com.fenrorex.ipc.IPCConstant.CMD_START_AUDIO;
import static com.fenrorex.ipc.IPCConstant.CMD_STOP_AUDIO;
import static com.fenrorex.ipc.IPCConstant.SERVER_URL;

public class MultimediaObserver {

    private static volatile MultimediaObserver mObserver;

    private IRecordCallback recordCallback;

    private Server mServer;

    /**
     * The first build call starts the server here. mCallback is a field initializer, so it is
     * already assigned when this body runs, even though it is declared further down.
     */
    private MultimediaObserver() {
        mServer = new Server();
        mServer.setCallback(mCallback);
        mServer.accept(SERVER_URL);
    }

    /**
     * Double-checked lazy init.
     */
    public static MultimediaObserver build() {
        if (mObserver == null) {
            synchronized (MultimediaObserver.class) {
                if (mObserver == null) {
                    mObserver = new MultimediaObserver();
                }
            }
        }
        return mObserver;
    }

    /**
     * Stops the server and clears the singleton, so a later build starts a new server.
     */
    public void destroy() {
        mServer.disconnect();
        mObserver = null;
    }

    public void setRecordCallback(IRecordCallback callback) {
        recordCallback = callback;
    }

    private ICallback mCallback = new ICallback() {
        @Override
        public void onPacket(Packet packet) {
            parserPacket(packet);
        }
    };

    private void parserPacket(Packet packet) {
        if (packet != null) {
            // Any other command, the video commands included, matches no case and is ignored.
            switch (packet.getCommand()) {
                case CMD_AUDIO_DATA:
                    byte[] data = packet.getData();
                    // Audio packets without data are skipped.
                    if (data != null && recordCallback != null) {
                        recordCallback.onAudio(data);
                    }
                    break;
                case CMD_START_AUDIO:
                    Logger.i("-------------- on start record ---------------");
                    if (recordCallback != null) {
                        recordCallback.onStartRecord();
                    }
                    break;
                case CMD_STOP_AUDIO:
                    Logger.i("-------------- on stop record -----------------");
                    if (recordCallback != null) {
                        recordCallback.onStopRecord();
                    }
                    break;
            }
        }
    }
}
