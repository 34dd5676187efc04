/*
 * Stand-in for Android's local socket, which Robolectric lacks: a Robolectric shadow over a
 * loopback TCP socket, connected to the port that ShadowLocalServerSocket entered for the name.
 */
package localsocket;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    Socket socket = new Socket();

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // The address's namespace is ignored and only its name is looked up, whereas on Android
        // the same name in different namespaces gives different sockets.
        Integer port = ShadowLocalServerSocket.PORTS.get(endpoint.getName());
        if (port == null) {
            throw new IOException("Connection refused: " + endpoint.getName());
        }
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    @Implementation
    protected void setSoTimeout(int timeout) throws IOException {
        socket.setSoTimeout(timeout);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        socket.close();
    }
}
