/*
 * Accepts connections on an Android LocalServerSocket named by the url argument and wraps each
 * LocalSocket in its own LocalMessageHandler. accept() creates the server socket and starts a
 * thread that calls listen() repeatedly while the state is CONNECTED. disconnect() clears the
 * state, closes all handlers and closes the server socket. Every handler reports packets through
 * mCallback, which relays them to the callback set by setCallback().
 */
package com.fenrorex.ipc.server.local;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.fenrorex.ipc.IPCConstant;
import com.fenrorex.ipc.log.Logger;
import com.fenrorex.ipc.protocol.Packet;
import com.fenrorex.ipc.server.ICallback;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalServer {

    private LocalServerSocket mServer;

    /**
     * DISCONNECTED, then CONNECTING, then CONNECTED in accept(). A failed bind or accept, or
     * disconnect(), sets it back to DISCONNECTED, allowing accept() again.
     */
    private AtomicInteger mState = new AtomicInteger(IPCConstant.STATE_DISCONNECTED);

    private List<LocalMessageHandler> mMessageList = new CopyOnWriteArrayList<>();

    private ICallback iCallback = null;

    /***************************************************************************
     * public method
     ***************************************************************************/
    /**
     * 申请监听,进行等待
     * @return 返回当前状态
     */
    public int accept(String url){
        // Only the winner of this compareAndSet creates the socket; any other call returns the
        // current state unchanged.
        if(mState.compareAndSet(IPCConstant.STATE_DISCONNECTED, IPCConstant.STATE_CONNECTING)){
            try {
                mServer = new LocalServerSocket(url);

                mState.set(IPCConstant.STATE_CONNECTED);

                Logger.i("server is running");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while(mState.get() == IPCConstant.STATE_CONNECTED){
                            listen();
                        }
                    }
                }).start();

            } catch (IOException e) {
                e.printStackTrace();
                mState.set(IPCConstant.STATE_DISCONNECTED);
            }
        }
        return mState.get();
    }

    /**
     * 结束子Server
     */
    public void disconnect(){

        // Cleared first so the accept loop stops, and so listen() can close a connection accepted
        // during this loop.
        mState.set(IPCConstant.STATE_DISCONNECTED);

        int count = mMessageList.size();
        // CopyOnWriteArrayList lets the accept thread add handlers while this loop reads it.
        for(int i=0;i<count;i++){
            mMessageList.get(i).disconnect();
        }

        try {
            if(mServer !=null){
                mServer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setCallback(ICallback callback){
        this.iCallback = callback;
    }

    /***************************************************************************
     * private method
     ***************************************************************************/
    /**
     * 初始化新的连接
     */
    private void listen(){
        try {
            // Blocks until a client connects. An IOException here sets the state to DISCONNECTED,
            // which ends the accept loop.
            LocalSocket socket = mServer.accept();
            LocalMessageHandler messageHandler = new LocalMessageHandler(socket);
            messageHandler.setCallback(mCallback);
            messageHandler.start();
            mMessageList.add(messageHandler);
            // A disconnect that ran while this connection was being accepted has missed it.
            if(mState.get() != IPCConstant.STATE_CONNECTED){
                messageHandler.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            mState.set(IPCConstant.STATE_DISCONNECTED);
        }

    }

    /**
     * Reads iCallback on every packet, so setting a callback later also applies to existing
     * connections. With none set, packets are dropped.
     */
    private ICallback mCallback = new ICallback() {
        @Override
        public void onPacket(Packet packet) {
            if(iCallback!=null){
                iCallback.onPacket(packet);
            }
        }
    };


}
