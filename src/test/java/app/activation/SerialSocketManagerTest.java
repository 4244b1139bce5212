/*
 * Connects a SerialSocketManager to an Accessory and runs its read loop on an executor thread. It
 * then checks that a write after the accessory stops throws, and that disconnecting ends the loop
 * without the manager recording a failure.
 */
package app.activation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.elrivio.appi.appismart.AppHost;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accessory;

/** The serial link to the accessory stand-in, read on its own thread as ConnectionThread starts it. */
@RunWith(RobolectricTestRunner.class)
public class SerialSocketManagerTest {
    private Accessory accessory;
    private final BluetoothConnectionManager manager = new BluetoothConnectionManager();
    private final SerialSocketManager link = new SerialSocketManager();
    private Future<?> reader;

    @Before
    public void connect() throws Exception {
        accessory = new Accessory("00:11:22:33:44:55", "appi test").start();
        link.listeners.add(manager);
        link.remoteDevice = accessory.device;
        // The link runs as a submitted task so its read loop stays off the test thread, and the
        // Future is kept so the test can wait for that loop to end.
        reader = Executors.newSingleThreadExecutor().submit(link);
        // Writing waits until the link is connected and has sent its start notice. The APC01 round
        // trip then proves data flows before each test.
        AppHost.waitUntil(() -> link.connected && link.startNotified);
        link.writeString("APC01");
        AppHost.waitUntil(() -> accessory.received.contains("APC01"));
    }

    @After
    public void close() {
        accessory.stop();
    }

    @Test
    public void aWriteThatFailsIsReportedAndADisconnectedLinkEndsQuietly() throws Exception {
        accessory.stop();
        // The pause gives the accessory's stop time to take effect before the write is tried.
        Thread.sleep(200);
        assertThrows(IOException.class, () -> link.writeString("APC02"));

        link.disconnect(manager);
        assertFalse(link.isConnected());
        // get with a 5-second limit fails the test if the read loop does not return after
        // disconnect.
        reader.get(5, TimeUnit.SECONDS);
        // failed staying false shows that the ending was not reported as an error.
        assertFalse(manager.failed.get());
    }
}
