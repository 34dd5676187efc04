/*
 * Runs a Server and a network Client on SERVER_URL for each test and feeds the server raw byte
 * streams, checking through its callback how it frames packets. It must skip junk before a packet
 * head, join a packet split across writes, split several packets sent in one write and drop one
 * with a bad CRC. Each received packet is recorded as its command followed by its data, and a
 * packet built with no data shows as null. Two further tests use plain sockets to check that the
 * server closes a peer that ends its stream and is not reached at another loopback address.
 */
package com.fenrorex.ipc.server;

import static com.fenrorex.ipc.IPCConstant.LOCALHOST;
import static com.fenrorex.ipc.IPCConstant.SERVER_PORT;
import static com.fenrorex.ipc.IPCConstant.SERVER_URL;
import static com.fenrorex.ipc.IPCConstant.STATE_CONNECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenrorex.ipc.Wait;
import com.fenrorex.ipc.client.network.Client;
import com.fenrorex.ipc.protocol.Packet;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * Filled from the server's callback thread while the test polls it, hence copy-on-write.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private Server server;
    private Client client;

    @Before
    public void connect() throws Exception {
        server = new Server();
        server.setCallback(packet -> received.add(packet.getCommand() + Arrays.toString(packet.getData())));
        // accept returns STATE_CONNECTED here; only then does the client poll connect until it
        // also reports connected.
        assertEquals(STATE_CONNECTED, server.accept(SERVER_URL));
        client = new Client();
        Wait.until(() -> client.connect(SERVER_URL) == STATE_CONNECTED);
    }

    @After
    public void disconnect() throws Exception {
        client.disconnect();
        server.disconnect();
        // The next test's server binds SERVER_PORT again, so teardown waits until this one has
        // released it.
        Wait.untilPortFree();
    }

    /**
     * Builds the wire bytes of a packet with the given command and data, each int cut to its low
     * byte.
     */
    private static byte[] packet(int command, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return new Packet((byte) command, bytes).getPacketBytes();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }

    private void write(byte[] bytes) {
        assertTrue(client.write(bytes, 0, bytes.length));
    }

    /**
     * Waits for at least as many packets as expected, then compares the whole list, so an extra or
     * reordered packet fails the test.
     */
    private void expect(String... packets) throws Exception {
        Wait.until(() -> received.size() >= packets.length);
        assertEquals(Arrays.asList(packets), received);
    }

    @Test
    public void bytesBeforeAHeadAreSkipped() throws Exception {
        // The three bytes ahead of the packet must be discarded while the server searches for a
        // packet head.
        write(join(new byte[]{7, 0x20, 9}, packet(1, 5, 6)));
        expect("1[5, 6]");
    }

    @Test
    public void packetSplitOverTwoWritesArrives() throws Exception {
        byte[] bytes = packet(1, 1, 2, 3);
        // The first ten bytes go alone, and the pause lets the server read them before the rest
        // arrives, so it must keep the partial packet across reads.
        write(Arrays.copyOf(bytes, 10));
        Thread.sleep(100);
        write(Arrays.copyOfRange(bytes, 10, bytes.length));
        expect("1[1, 2, 3]");
    }

    @Test
    public void severalPacketsInOneWriteAllArrive() throws Exception {
        write(join(packet(2), packet(1, 1), packet(4)));
        // packet(2) and packet(4) carry no data, and the server's packet gives null rather than an
        // empty array for them.
        expect("2null", "1[1]", "4null");
    }

    @Test
    public void badCrcIsDroppedAndTheNextPacketArrives() throws Exception {
        byte[] bad = packet(1, 1, 2);
        // Flipping one bit of the ninth byte makes the first packet fail its CRC check; the good
        // packet that follows must still be found.
        bad[8] ^= 1;
        write(join(bad, packet(1, 3)));
        expect("1[3]");
    }

    @Test
    public void clientThatIsNotConnectedNeitherWritesNorReads() {
        // A Client that never connected gives false from write and 0 from read.
        Client idle = new Client();
        assertFalse(idle.write(new byte[1], 0, 1));
        assertEquals(0, idle.read(new byte[1], 0, 1));
    }

    @Test
    public void serverClosesAPeerThatEndsItsStream() throws Exception {
        try (Socket peer = new Socket(LOCALHOST, SERVER_PORT)) {
            peer.setSoTimeout(5000);
            // Half-closing the output sends end of stream; a read of -1 within the five-second
            // timeout shows the server closed its side in reply.
            peer.shutdownOutput();
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void serverIsNotReachedAtAnotherAddressOfThisMachine() throws Exception {
        try (Socket other = new Socket()) {
            other.connect(new InetSocketAddress("127.0.0.2", SERVER_PORT), 1000);
            fail("the server listens beyond " + LOCALHOST);
        } catch (ConnectException e) {
            // refused: only LOCALHOST is listened on
        }
    }
}
