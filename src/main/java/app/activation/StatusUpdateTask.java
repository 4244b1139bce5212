package app.activation;

import android.os.Handler;
import android.os.Looper;

import app.alvania.bt.model.RadioDevice;

public final class StatusUpdateTask implements Runnable {
    public final BluetoothConnectionManager manager;
    public final NamedValues values;

    public StatusUpdateTask(BluetoothConnectionManager manager, NamedValues values) {
        this.manager = manager;
        this.values = values;
    }

    /**
     * With no device held, the manager is marked failed and the failure task is posted to the main
     * thread. Otherwise the status is updated.
     */
    @Override
    public final void run() {
        RadioDevice device = manager.device.get();
        if (device == null) {
            manager.failed.set(true);
            new Handler(Looper.getMainLooper()).post(new ErrorTask(manager));
        } else {
            // values.items must hold at least one element.
            device.serial = values.values[0];
            manager.device.set(device);
            manager.serialNumberReceived.set(true);
        }
    }
}
