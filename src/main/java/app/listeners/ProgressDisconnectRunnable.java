/*
 * Revokes authorization on the connection activity's Bluetooth service when run.
 */
package app.listeners;

import com.elrivio.appi.appismart.BluetoothConnectionService;
import com.elrivio.appi.appismart.ProgressConnectionActivity;

public final class ProgressDisconnectRunnable implements Runnable {

    public final ProgressConnectionActivity activity;

    public ProgressDisconnectRunnable(ProgressConnectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Does nothing unless the activity reports a connected service and holds a non-null
        // reference, so it can run harmlessly after the service is gone.
        if (activity.serviceConnected) {
            BluetoothConnectionService service = activity.service;
            if (service != null) {
                service.setAuthorized(false);
            }
        }
    }
}
