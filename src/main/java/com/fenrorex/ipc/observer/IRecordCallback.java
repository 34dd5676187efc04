package com.fenrorex.ipc.observer;

public interface IRecordCallback {
    /**
     * on start record
     */
    void onStartRecord();

    /**
     * on stop record
     */
    void onStopRecord();

    /**
     * on audio data
     * @param data audio bytes
     */
    void onAudio(byte[] data);
}
