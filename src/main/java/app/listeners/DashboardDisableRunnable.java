package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class DashboardDisableRunnable implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void run() {
        // Each run of this runnable sets the view model's connected flag to false.
        activity.viewModel.setConnected(false);
    }

    public DashboardDisableRunnable(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
