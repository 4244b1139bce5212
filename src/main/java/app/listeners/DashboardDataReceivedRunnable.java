package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class DashboardDataReceivedRunnable implements Runnable {

    public final AlvaNiaDashboardActivity activity;

    public DashboardDataReceivedRunnable(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Marks the link as up first, then interrupts the timeout thread only if it is alive and not
        // already interrupted.
        this.activity.viewModel.setConnected(true);
        if (this.activity.timeoutThread != null && this.activity.timeoutThread.isAlive()) {
            if (!this.activity.timeoutThread.isInterrupted()) {
                this.activity.timeoutThread.interrupt();
            }

        }
    }
}
