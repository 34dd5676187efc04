/*
 * Stand-in for Android's local server socket, which Robolectric lacks: a Robolectric shadow that
 * listens on a free loopback TCP port and enters its name in a table, so that ShadowLocalSocket can
 * connect to it by name.
 */
package localsocket;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    /** Name of each listening local server socket and the loopback port that stands for it. */
    static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();

    private String name;
    private ServerSocket server;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        // Unlike Android's abstract Unix socket, the name is known only within this JVM.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        if (PORTS.putIfAbsent(name, server.getLocalPort()) != null) {
            server.close();
            throw new IOException("Address already in use: " + name);
        }
        this.name = name;
        this.server = server;
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).socket = server.accept();
        return socket;
    }

    @Implementation
    protected void close() throws IOException {
        PORTS.remove(name, server.getLocalPort());
        server.close();
    }
}
