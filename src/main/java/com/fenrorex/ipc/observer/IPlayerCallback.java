package com.fenrorex.ipc.observer;

/**
 * Has one abstract method, so a lambda can be the callback.
 */
public interface IPlayerCallback {
    /**
     * 播放的状态回调
     * @param state
     */
    void onPlayStateChanged(int state);
}
