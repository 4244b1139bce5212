/*
 * Holds the dashboard activity only to reach its view model, so this single call can be posted or
 * scheduled as a task.
 */
package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

/**
 * Runnable that only clears the view model's connected flag.
 */
public final class ResetDashboardTask implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    public ResetDashboardTask(final AlvaNiaDashboardActivity alvaNiaDashboardActivity) {
        this.activity = alvaNiaDashboardActivity;
    }

    @Override
    public final void run() {
        activity.viewModel.setConnected(false);
    }
}
