/*
 * Exercises LocalServer and the local clients over a named local socket. A record session's
 * packets must reach the server callback in order with their data, and a client whose name has no
 * server must end disconnected and refuse to write. The server must also close a peer that
 * half-closes its output.
 */
package com.fenrorex.ipc.server.local;

import static com.fenrorex.ipc.IPCConstant.SERVER_URL;
import static com.fenrorex.ipc.IPCConstant.STATE_CONNECTED;
import static com.fenrorex.ipc.IPCConstant.STATE_DISCONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.fenrorex.ipc.Wait;
import com.fenrorex.ipc.client.local.Client;
import com.fenrorex.ipc.client.local.RecordClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {

    @Test
    public void recordPacketsArriveInOrderWithTheirData() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        LocalServer server = new LocalServer();
        server.setCallback(packet -> received.add(packet.getCommand() + Arrays.toString(packet.getData())));
        assertEquals(STATE_CONNECTED, server.accept(SERVER_URL));
        RecordClient client = new RecordClient();
        Wait.until(() -> client.connect() == STATE_CONNECTED);

        client.startRecord(new byte[]{7});
        client.sendAudio(new byte[]{1, 2, 3});
        client.stopRecord();
        Wait.until(() -> received.size() >= 3);
        // startRecord sends command 2 with its argument as data, sendAudio sends command 1, and
        // stopRecord sends command 4 with no data, which arrives as null.
        assertEquals(Arrays.asList("2[7]", "1[1, 2, 3]", "4null"), received);

        client.disconnect();
        server.disconnect();
    }

    @Test
    public void clientOfANameNoServerHasEndsDisconnected() throws Exception {
        Client client = new Client();
        // The outcome is read by polling getState rather than from connect's return value.
        client.connect("com.fenrorex.ipc.nobody");
        Wait.until(() -> client.getState() == STATE_DISCONNECTED);
        // Once disconnected, the client refuses the write and returns false.
        assertFalse(client.write(new byte[1], 0, 1));
    }

    @Test
    public void serverClosesAPeerThatEndsItsStream() throws Exception {
        LocalServer server = new LocalServer();
        assertEquals(STATE_CONNECTED, server.accept(SERVER_URL));
        // A raw LocalSocket acts as a peer that sends nothing and half-closes its output; read
        // returning -1 within five seconds shows the server closed its end in response.
        LocalSocket peer = new LocalSocket();
        peer.connect(new LocalSocketAddress(SERVER_URL));
        peer.setSoTimeout(5000);
        peer.shutdownOutput();
        assertEquals(-1, peer.getInputStream().read());

        peer.close();
        server.disconnect();
    }
}
