package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class DashboardEnableRunnable implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void run() {
        // Each run of this runnable sets the view model's connected flag to true.
        activity.viewModel.setConnected(true);
    }

    public DashboardEnableRunnable(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
