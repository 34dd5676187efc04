package com.fenrorex.ipc;

import static com.fenrorex.ipc.IPCConstant.LOCALHOST;
import static com.fenrorex.ipc.IPCConstant.SERVER_PORT;

import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Callable;

/**
 * Polls a condition with a bound, for the callbacks and sockets that the tests wait on.
 */
public final class Wait {

    public static void until(Callable<Boolean> done) throws Exception {
        // Gives up after about 10 seconds, failing the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until a stopped server has let SERVER_PORT go, so that the next one can bind it. */
    public static void untilPortFree() throws Exception {
        until(() -> {
            try (Socket socket = new Socket(LOCALHOST, SERVER_PORT)) {
                // Accepted: something still listens on the port.
                return false;
            } catch (ConnectException e) {
                // Refused: nothing listens on the port any more.
                return true;
            } catch (SocketException e) {
                return false; // reset by the closing server: ask again
            }
        });
    }
}
