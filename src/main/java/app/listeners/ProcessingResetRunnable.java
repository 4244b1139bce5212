package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class ProcessingResetRunnable implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    public ProcessingResetRunnable(AlvaNiaDashboardActivity alvaNiaDashboardActivity) {
        this.activity = alvaNiaDashboardActivity;
    }

    /**
     * Only clears the connected flag, on whichever thread runs this.
     */
    @Override
    public final void run() {
        this.activity.viewModel.setConnected(false);
    }
}
