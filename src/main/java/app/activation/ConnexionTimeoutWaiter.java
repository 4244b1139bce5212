package app.activation;

import android.os.Handler;
import android.os.Looper;

import com.elrivio.appi.appismart.BluetoothConnectionService;

/**
 * Sets timeoutReached when the connection is still running after waitMillis.
 */
public final class ConnexionTimeoutWaiter implements Runnable {
    public final BluetoothConnectionManager manager;
    public final int waitMillis;

    public ConnexionTimeoutWaiter(BluetoothConnectionManager manager, int waitMillis) {
        this.manager = manager;
        this.waitMillis = waitMillis;
    }

    // Flags the timeout when the connection is neither finished nor stopped within waitMillis
    @Override
    public final void run() {
        int remaining = this.waitMillis;
        // timeoutThreadRunning stays true only while this runs. It is cleared on every exit,
        // including an interrupt.
        manager.timeoutThreadRunning.set(true);
        try {
            manager.timeoutReached.set(false);
            // Waits in 100 ms steps, so waitMillis 350 gives four sleeps, 400 ms in total. Ends
            // early once failed is set or connectionThreadRunning is cleared.
            while (remaining > 0 && !manager.failed.get() && manager.connectionThreadRunning.get()) {
                Thread.sleep(100);
                remaining -= 100;
            }

            // A waitMillis of 0 or less flags the timeout at once.
            if (remaining <= 0) {
                manager.timeoutReached.set(true);
                // TimeoutTask runs on the main thread, not on this one.
                new Handler(Looper.getMainLooper()).post(new TimeoutTask(manager)); 
            }
        } catch (InterruptedException e) {
            final BluetoothConnectionManager.ConnectionCallback callback = manager.callback;
            if (callback != null) {
                ((BluetoothConnectionService)callback).broadcastException(e);
            }
        }

        manager.timeoutThreadRunning.set(false);
    }

}
