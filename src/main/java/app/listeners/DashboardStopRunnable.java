/*
 * Each time it runs, it clears the authorized flag on the activity's service by calling
 * setAuthorized with false.
 */
package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class DashboardStopRunnable implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void run() {
        activity.service.setAuthorized(false);
    }

    public DashboardStopRunnable(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
