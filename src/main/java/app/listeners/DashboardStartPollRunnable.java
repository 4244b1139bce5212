/*
 * Lets the Bluetooth service poll again by setting its authorized flag to true; the stop runnable
 * sets it back to false.
 */
package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class DashboardStartPollRunnable implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    public DashboardStartPollRunnable(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.service.setAuthorized(true);
    }
}
