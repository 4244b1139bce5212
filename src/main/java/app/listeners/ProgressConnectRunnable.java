/*
 * Grants authorization on the connection activity's Bluetooth service when run; the service must
 * already be set.
 */
package app.listeners;

import com.elrivio.appi.appismart.ProgressConnectionActivity;

public final class ProgressConnectRunnable implements Runnable {

    public ProgressConnectRunnable(ProgressConnectionActivity activity) {
        this.activity = activity;
    }

    public final ProgressConnectionActivity activity;

    @Override
    public final void run() {
        this.activity.service.setAuthorized(true);
    }
}
