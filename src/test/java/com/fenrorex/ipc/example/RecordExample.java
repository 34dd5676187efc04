package com.fenrorex.ipc.example;

import static com.fenrorex.ipc.IPCConstant.STATE_CONNECTED;

import com.fenrorex.ipc.client.network.RecordClient;
import com.fenrorex.ipc.observer.IRecordCallback;
import com.fenrorex.ipc.observer.MultimediaObserver;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example: one process records over TCP, another receives. Run it with
 * {@code mvn -B test -Dtest=RecordExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {

    @Test
    public void record() throws Exception {
        final CountDownLatch stopped = new CountDownLatch(1);

        // The receiving side: build() starts the server on SERVER_PORT.
        MultimediaObserver observer = MultimediaObserver.build();
        observer.setRecordCallback(new IRecordCallback() {
            @Override
            public void onStartRecord() {
                System.out.println("onStartRecord");
            }

            @Override
            public void onStopRecord() {
                System.out.println("onStopRecord");
                // Lets the wait below end as soon as the stop has reached the observer.
                stopped.countDown();
            }

            @Override
            public void onAudio(byte[] data) {
                System.out.println("onAudio " + Arrays.toString(data));
            }
        });

        // The sending side: connect() runs on its own thread; calling it again returns the state.
        RecordClient client = new RecordClient();
        // Up to 500 tries 10 ms apart, about 5 seconds; if it never connects, the lines below
        // still run.
        for (int i = 0; i < 500 && client.connect() != STATE_CONNECTED; i++) {
            Thread.sleep(10);
        }
        client.startRecord(null);
        client.sendAudio(new byte[]{1, 2, 3});
        client.sendAudio(new byte[]{4, 5, 6});
        client.stopRecord();

        // The await result is ignored: after 10 seconds without a stop the example goes on to
        // clean up.
        stopped.await(10, TimeUnit.SECONDS);
        client.disconnect();
        observer.destroy();
    }
}
