/*
 * Stores the first reply value as the serial number of the manager's current device and sets
 * serialNumberReceived. When there is no device, it sets failed and posts an ErrorTask to the main
 * thread.
 */
package app.activation;

import android.os.Handler;
import android.os.Looper;

import app.alvania.bt.model.RadioDevice;

public final class StatusUpdateTask implements Runnable {
    public final BluetoothConnectionManager manager;
    public final NamedValues reply;

    public StatusUpdateTask(BluetoothConnectionManager manager, NamedValues reply) {
        this.manager = manager;
        this.reply = reply;
    }

    @Override
    public final void run() {
        RadioDevice device = manager.device.get();
        if (device == null) {
            manager.failed.set(true);
            new Handler(Looper.getMainLooper()).post(new ErrorTask(manager));
        } else {
            // reply.values must hold at least one element.
            device.serial = reply.values[0];
            // The device is stored back before serialNumberReceived is set, so the flag is raised
            // only after the serial is in place.
            manager.device.set(device);
            manager.serialNumberReceived.set(true);
        }
    }
}
