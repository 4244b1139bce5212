package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class DashboardStartRunnable implements Runnable {

    public final AlvaNiaDashboardActivity activity;

    public DashboardStartRunnable(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.viewModel.setConnected(false);
        // Always marks the link as down, but restarts the Bluetooth processes only if no stop was
        // requested.
        if (!this.activity.stopRequested.get()) {
            this.activity.initBtProcesses();
        }
    }
}
