/*
 * Serves one accepted TCP connection. A dedicated reader thread pulls raw chunks from the socket,
 * and handler() appends them to a 16 KB reassembly buffer. parser() then scans that buffer for
 * frames that start with the two HEAD bytes and carry a matching header CRC. Each complete frame
 * is cut out, turned into a Packet and handed to the callback on the reader thread itself, so a
 * slow callback delays further reads. mBuffer and mLimit are touched only from that thread, while
 * disconnect() may come from any thread and stops the loop through cState.
 */
package com.fenrorex.ipc.server;

import android.util.Log;

import com.fenrorex.ipc.IPCConstant;
import com.fenrorex.ipc.log.Logger;
import com.fenrorex.ipc.protocol.Packet;
import com.fenrorex.ipc.protocol.PacketUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageHandler {

    private OutputStream mOutput;
    private InputStream mInput;

    private Socket mSocket;

    /**
     * Connection state. The reader loop runs only while this holds STATE_CONNECTED, so setting any
     * other value is how that loop is stopped.
     */
    private AtomicInteger cState = new AtomicInteger();

    /**
     * Guards start() so that a second call cannot launch a second reader thread on the same
     * stream.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    private ThreadPoolExecutor mThread;

    private ICallback iCallback;

    //缓冲区
    private int mLimit = 0;

    /**
     * Reassembly buffer. Bytes [0, mLimit) are received data that parser() has not yet consumed,
     * and consumed or skipped bytes are shifted out so unparsed data stays at the front.
     */
    private byte[] mBuffer = new byte[16384];

    /**
     * Takes the socket and opens both streams. If either stream fails, the state is left
     * DISCONNECTED, so a later start() thread exits at once without reading.
     */
    MessageHandler(Socket socket){
        Logger.i("---------------- listen : " + socket.toString() + " ---------------------");
        try {
            mSocket = socket;
            mInput = mSocket.getInputStream();
            mOutput = mSocket.getOutputStream();
            cState.set(IPCConstant.STATE_CONNECTED);
        } catch (IOException e) {
            e.printStackTrace();
            cState.set(IPCConstant.STATE_DISCONNECTED);
        }
    }

    /**
     * 初始化线程池
     */
    private void initThread(){
        mThread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MICROSECONDS,
                new LinkedBlockingDeque<Runnable>(100));
    }

    void setCallback(ICallback callback){
        this.iCallback = callback;
    }

    void start(){
        if(isRunning.compareAndSet(false, true)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[4096];
                    int length;
                    // Each pass blocks in read() for up to 4096 bytes. A return of -1 means the
                    // peer closed the stream, and disconnect() then flips cState so the loop ends.
                    // A return of 0 simply loops again.
                    while(cState.get() == IPCConstant.STATE_CONNECTED){
                        try {
                            if(mInput !=null){
                                length = mInput.read(buffer);
                                if(length > 0){
                                    // Copied to an exact-length array because handler() treats the
                                    // whole array as new data; for example, a 10-byte read becomes
                                    // a 10-byte array, not the 4096-byte scratch buffer.
                                    byte[] tmp = new byte[length];
                                    System.arraycopy(buffer, 0, tmp, 0, length);
                                    handler(tmp);
                                }else if(length < 0){
                                    disconnect();
                                }
                            }
                        } catch (IOException e) {
                            // Any read failure ends the connection, including the SocketException
                            // raised when disconnect() closes the socket from another thread; the
                            // repeated disconnect() then finds the fields already null.
                            e.printStackTrace();
                            disconnect();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 子Server解析客户端的数据
     */
    private void handler(byte[] data){
        int dlen = data == null ? 0 : data.length;

        // This length is the free space left in mBuffer, not the size of the new data; with mLimit
        // at 16000 there are 384 bytes free.
        int length = mBuffer.length - mLimit;

        Log.i("client", "receive length : " + length);

        print(data);

        // A chunk that does not fit is dropped whole and only logged. parser() still runs on what
        // is already buffered.
        if(dlen > length){
            Logger.w("The server receives a cache overflow");
        }else if(dlen > 0){
            System.arraycopy(data, 0 , mBuffer, mLimit, dlen);
            mLimit += dlen;
        }

        parser();
    }

    /**
     * 子Server解析客户端的数据
     */
    private void parser(){

        // Nothing is parsed until at least PACKET_MIN_BYTE bytes are buffered. Each extracted
        // frame removes its bytes and the method recurses on the rest, so one read can yield
        // several packets.
        if(mLimit >= IPCConstant.PACKET_MIN_BYTE){
            //定位包头位置所在
            int index = findHead();
            //找到包头
            if(index != -1){
                //包头之后的数据不足
                if(index + IPCConstant.PACKET_MIN_BYTE > mLimit){
                    // compact(index) drops the junk before the head and keeps the partial frame
                    // for the next read; for example, a head at 3 with mLimit 12 leaves 9 bytes
                    // starting at 0.
                    compact(index);
                    Logger.i("parser server receives, the head is incomplete, limit : " + mLimit);
                    return;
                }
                //截取CRC
                byte[] crc = new byte[IPCConstant.CRC_BYTE];
                // The CRC covers only the INDEX_CRC header bytes in front of it; the data field is
                // not part of this check.
                System.arraycopy(mBuffer, index + IPCConstant.INDEX_CRC, crc, 0, crc.length);

                //截取CRC之前的7个字节
                byte[] tmp = new byte[IPCConstant.INDEX_CRC];
                System.arraycopy(mBuffer, index, tmp, 0, tmp.length);

                //计算CRC校验码
                byte[] rCrc = PacketUtil.getCrcBytes(tmp);

                //验证CRC校验码是否正确
                if(crc[0] == rCrc[0] && crc[1] == rCrc[1]){

                    //截取包长度
                    tmp = new byte[IPCConstant.LENGTH_BYTE];
                    System.arraycopy(mBuffer, index + IPCConstant.INDEX_LENGTH, tmp, 0, tmp.length);

                    int length = PacketUtil.bytesToShort(tmp);

                    // A negative length, or one whose frame could not fit in mBuffer even from
                    // offset 0, marks a false head. Only the head bytes are skipped, and parsing
                    // resumes on the next read.
                    if(length < 0 || IPCConstant.INDEX_DATA + length > mBuffer.length){
                        Logger.w("parser server receives, invalid data length : " + length);
                        compact(index + IPCConstant.HEAD_BYTE);
                        return;
                    }

                    // dataIndex is the exclusive end of the frame: its start, plus the fixed
                    // header size INDEX_DATA, plus the data length.
                    int dataIndex = index + IPCConstant.INDEX_DATA + length;

                    //数据域是否完整
                    if(length > 0 && dataIndex > mLimit){
                        Logger.i("parser server receives, the data is incomplete, limit = "+
                                mLimit + ", data index = " + dataIndex);
                        compact(index);
                        return;
                    }

                    //截取一帧数据
                    tmp = new byte[dataIndex - index];
                    System.arraycopy(mBuffer, index, tmp, 0 , tmp.length);

                    // Bytes after the frame are shifted to the front before the callback runs,
                    // which also discards any junk before the head. For example, mLimit 30 with
                    // dataIndex 20 leaves 10 bytes at 0..9.
                    if(mLimit == dataIndex){
                        mLimit = 0;
                    }else{
                        int remain = mLimit - dataIndex;
                        System.arraycopy(mBuffer, dataIndex, mBuffer, 0, remain);
                        mLimit = remain;
                    }

                    Packet packet = Packet.bytesToPacket(tmp);

                    Log.i("client", "limit : " + mLimit);

                    // The callback runs on the reader thread. With no callback set, the decoded
                    // packet is discarded.
                    if(iCallback!=null){
                        iCallback.onPacket(packet);
                    }

                    if(mLimit >= IPCConstant.PACKET_MIN_BYTE){
                        parser();
                    }
                }else{
                    Logger.w("parser server receives, CRC check failure, " +
                            rCrc[0] + " " + rCrc[1]);
                    // On a CRC mismatch only HEAD_BYTE bytes are skipped, so a real head lying
                    // inside the rejected frame is still found by the immediate re-parse.
                    compact(index + IPCConstant.HEAD_BYTE);
                    parser();
                }
            }else{
                // No head was found anywhere, so everything but the last byte is discarded. That
                // byte may be the first head byte of a head split across two reads.
                mBuffer[0] = mBuffer[mLimit - 1];
                mLimit = 1;
                Logger.i("parser server receives, not found head...");
            }
        }else{
            Logger.i("parser server receives, limit : " + mLimit);
        }
    }

    /**
     * 在缓存中,根据协议头查找有效数据
     * @return 返回有效数据的起始位置
     */
    private int findHead(){
        int index = -1;
        // Checks adjacent byte pairs up to position mLimit - 2 and returns the first match of both
        // head bytes, or -1; an mLimit below 2 yields -1.
        for(int i=0; i<mLimit - 1;i++){
            if(mBuffer[i] == IPCConstant.HEAD[0] && mBuffer[i+1] == IPCConstant.HEAD[1]){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * State goes to DISCONNECTED first so the reader loop stops. Input, output and socket are
     * closed in separate try blocks so one failing close does not skip the others. Each field is
     * nulled so a repeated call closes nothing twice.
     */
    synchronized void disconnect(){
        //修改SERVER状态
        cState.set(IPCConstant.STATE_DISCONNECTED);
        try {
            if(mInput != null){
                mInput.close();
                mInput = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if(mOutput != null){
                mOutput.close();
                mOutput = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if(mSocket != null){
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*****************************************************************
     * private method
     ***************************************************************/

    private void compact(int start){
        // Shifts bytes [start, mLimit) to the front, and a start of 0 leaves the buffer unchanged;
        // for example, start 4 with mLimit 10 leaves 6 bytes.
        if(start > 0){
            int remain = mLimit - start;
            System.arraycopy(mBuffer, start, mBuffer, 0, remain);
            mLimit = remain;
        }
    }

    private void print(byte[] data){
        StringBuffer stringBuffer = new StringBuffer();
        // Logs the chunk as space-separated two-digit hex; for example, bytes 0x0A and -1 become
        // "0A FF ".
        int length = data == null ? 0 : data.length;
        for(int i=0; i<length; i++){
            stringBuffer.append(String.format("%02X", data[i])).append(" ");
        }
        Log.i("client" , "receive : " + stringBuffer);
    }

}
