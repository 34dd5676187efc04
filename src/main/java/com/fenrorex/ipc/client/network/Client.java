/*
 * Keeps one TCP connection to the server at LOCALHOST:SERVER_PORT and offers blocking read and
 * write over it. connect only starts a worker thread and returns at once, so the caller usually
 * sees STATE_CONNECTING and must poll getState until STATE_CONNECTED before write can succeed.
 * mState moves by compareAndSet from disconnected to connecting to connected and gates read and
 * write. disconnect, or any I/O error, sets it back to disconnected and closes the streams and
 * socket, after which connect may be called again.
 */
package com.fenrorex.ipc.client.network;

import com.fenrorex.ipc.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import static com.fenrorex.ipc.IPCConstant.LOCALHOST;
import static com.fenrorex.ipc.IPCConstant.READ_TIMEOUT;
import static com.fenrorex.ipc.IPCConstant.SERVER_PORT;
import static com.fenrorex.ipc.IPCConstant.STATE_CONNECTED;
import static com.fenrorex.ipc.IPCConstant.STATE_CONNECTING;
import static com.fenrorex.ipc.IPCConstant.STATE_DISCONNECTED;

public class Client {

    /**
     * Atomic because the caller's threads and the connect thread both change it, and only one
     * connect may move it out of STATE_DISCONNECTED.
     */
    private AtomicInteger mState = new AtomicInteger(STATE_DISCONNECTED);

    private Socket mSocket;
    private InputStream mInput;
    private OutputStream mOutput;

    public int connect(final String url) {
        Logger.i("client connect : " + url);
        // Only the call that wins this swap starts a thread; a call made while connecting or
        // connected only logs and reports the current state.
        if (mState.compareAndSet(STATE_DISCONNECTED, STATE_CONNECTING)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSocket = new Socket();
                        mSocket.connect(new InetSocketAddress(LOCALHOST, SERVER_PORT));
                        // Read timeout of READ_TIMEOUT ms; a timed-out read disconnects the
                        // client.
                        mSocket.setSoTimeout(READ_TIMEOUT);
                        mInput = mSocket.getInputStream();
                        mOutput = mSocket.getOutputStream();

                        // Set last so read and write never pass the state check with null streams.
                        // A disconnect during the connect wins: the new socket is closed.
                        if (!mState.compareAndSet(STATE_CONNECTING, STATE_CONNECTED)) {
                            disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed connect returns the state to disconnected, so a later connect
                        // can try again.
                        mState.set(STATE_DISCONNECTED);
                    }
                }
            }).start();
        } else {
            Logger.i("client is connected");
        }
        // Read right after the thread starts, so this is usually STATE_CONNECTING rather than the
        // result of the connect.
        return mState.get();
    }

    /**
     * Synchronized so a caller's disconnect and the error paths in read and write cannot close and
     * null the same fields at once.
     */
    public synchronized void disconnect() {
        Logger.i("client disconnect");
        // Set first so read and write fail their state check before the streams are closed under
        // them.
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
     * Returns 0 when not connected, -1 on an IOException (and disconnects the client), else
     * the count from InputStream.read.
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
     * Returns false when not connected or when the write fails; a failure disconnects the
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
