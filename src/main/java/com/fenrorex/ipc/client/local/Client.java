package com.fenrorex.ipc.client.local;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.fenrorex.ipc.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import static com.fenrorex.ipc.IPCConstant.READ_TIMEOUT;
import static com.fenrorex.ipc.IPCConstant.STATE_CONNECTED;
import static com.fenrorex.ipc.IPCConstant.STATE_CONNECTING;
import static com.fenrorex.ipc.IPCConstant.STATE_DISCONNECTED;

public class Client {

    private AtomicInteger mState = new AtomicInteger(STATE_DISCONNECTED);

    private LocalSocket mSocket;
    private InputStream mInput;
    private OutputStream mOutput;

    /**
     * Returns the state at return time, usually STATE_CONNECTING, since the connect runs on a new
     * thread; poll getState for the outcome.
     */
    public int connect(final String url) {
        Logger.i("client connect : " + url);
        // Only a disconnected client starts a connect; a second call while connecting or connected
        // just logs and returns the state.
        if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSocket = new LocalSocket();
                        mSocket.connect(new LocalSocketAddress(url));
                        // Sets a read timeout of READ_TIMEOUT ms, so read can end with an
                        // IOException that disconnects the client.
                        mSocket.setSoTimeout(READ_TIMEOUT);
                        mInput = mSocket.getInputStream();
                        mOutput = mSocket.getOutputStream();

                        // Set last so read and write see the streams assigned before the state
                        // allows them through.
                        // A disconnect during the connect wins: the new socket is closed.
                        if (!mState.compareAndSet(STATE_CONNECTING, STATE_CONNECTED)) {
                            disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        mState.set(STATE_DISCONNECTED);
                    }
                }
            }).start();
        } else {
            Logger.i("client is connected");
        }
        return mState.get();
    }

    /**
     * Marks the client disconnected first, so read and write return early while the streams are
     * closed; each close runs even if an earlier one fails.
     */
    public synchronized void disconnect() {
        Logger.i("client disconnect");
        mState.set(STATE_DISCONNECTED);
        try {
            if (mInput != null) {
                mInput.close();
                mInput = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (mOutput != null) {
                mOutput.close();
                mOutput = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when not connected, -1 on an IOException (also disconnecting the client),
     * else what InputStream.read returns.
     */
    public int read(byte[] buffer, int byteOffset, int byteCount) {
        int rLength = 0;
        try {
            if (mInput != null && mState.get() == STATE_CONNECTED) {
                rLength = mInput.read(buffer, byteOffset, byteCount);
            }
        } catch (IOException e) {
            e.printStackTrace();
            rLength = -1;
            disconnect();
        }
        return rLength;
    }

    /**
     * Returns false when not connected or when the write fails; a failure also disconnects the
     * client.
     */
    public boolean write(byte[] buffer, int byteOffset, int byteCount){
        boolean state = false;
        try {
            if (mOutput != null && mState.get() == STATE_CONNECTED) {
                mOutput.write(buffer, byteOffset, byteCount);
                state = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            disconnect();
        }
        return state;
    }

    public int getState(){
        return mState.get();
    }
}
