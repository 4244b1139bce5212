/*
 * Pauses Bluetooth service polling by clearing its authorized flag; the start runnable sets it
 * back to true.
 */
package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class DashboardStopPollRunnable implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    public DashboardStopPollRunnable(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.service.setAuthorized(false);
    }
}
