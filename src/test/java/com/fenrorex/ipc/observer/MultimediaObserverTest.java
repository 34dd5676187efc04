/*
 * Drives a full record session from a RecordClient to a MultimediaObserver and checks that the
 * callbacks fire in order. It then destroys both, waits for the port to be released, builds a
 * fresh observer with the same callback and checks that audio still arrives. The shared events
 * list keeps growing across both rounds, so the second round's audio is read at index 4.
 */
package com.fenrorex.ipc.observer;

import static com.fenrorex.ipc.IPCConstant.STATE_CONNECTED;
import static org.junit.Assert.assertEquals;

import com.fenrorex.ipc.Wait;
import com.fenrorex.ipc.client.network.RecordClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultimediaObserverTest {

    /**
     * Copy-on-write because the callbacks append from another thread while the test thread polls
     * and compares the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final IRecordCallback recorder = new IRecordCallback() {
        @Override
        public void onStartRecord() {
            events.add("start");
        }

        @Override
        public void onStopRecord() {
            events.add("stop");
        }

        @Override
        public void onAudio(byte[] data) {
            events.add(Arrays.toString(data));
        }
    };

    /**
     * Polls connect() until it reports STATE_CONNECTED, within the ten-second bound of Wait.until.
     */
    private static RecordClient connect() throws Exception {
        RecordClient client = new RecordClient();
        Wait.until(() -> client.connect() == STATE_CONNECTED);
        return client;
    }

    @Test
    public void recordFlowArrivesInOrderAndAgainAfterDestroy() throws Exception {
        // Byte values run 0 to 127, then wrap to -128 through -1 and repeat, so the chunk holds
        // negative bytes as well as positive ones.
        byte[] chunk = new byte[640];
        for (int i = 0; i < chunk.length; i++) {
            chunk[i] = (byte) i;
        }
        MultimediaObserver observer = MultimediaObserver.build();
        observer.setRecordCallback(recorder);
        RecordClient client = connect();
        client.startRecord(null);
        client.sendAudio(new byte[]{1, 2, 3});
        client.sendAudio(chunk);
        client.stopRecord();
        // Delivery is asynchronous, so the test waits for all four events (start, two audio
        // chunks, stop) before comparing.
        Wait.until(() -> events.size() >= 4);
        assertEquals(Arrays.asList("start", "[1, 2, 3]", Arrays.toString(chunk), "stop"), events);

        client.disconnect();
        observer.destroy();
        // The next build() binds the same port again, so the old server must have let it go first.
        Wait.untilPortFree();
        observer = MultimediaObserver.build();
        observer.setRecordCallback(recorder);
        client = connect();
        client.sendAudio(new byte[]{9});
        Wait.until(() -> events.size() >= 5);
        assertEquals("[9]", events.get(4));

        client.disconnect();
        observer.destroy();
        Wait.untilPortFree();
    }
}
