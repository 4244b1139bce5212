package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class DashboardCancelRunnable implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    public DashboardCancelRunnable(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only the connected flag is cleared; nothing else is reset.
        activity.viewModel.setConnected(false);
    }
}
