/*
 * Asks the dashboard activity's service to connect to the activity's appiInfo with 15000 as second
 * argument, reaching the activity through the owning scheduler.
 */
package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity.DashboardScheduler;

public final class DelayedRequestRunnable implements Runnable {
    public final DashboardScheduler owner;

    public DelayedRequestRunnable(DashboardScheduler dashboardScheduler) {
        this.owner = dashboardScheduler;
    }

    @Override
    public final void run() {
        this.owner.activity.service.connect(this.owner.activity.appiInfo, 15000);
    }
}
