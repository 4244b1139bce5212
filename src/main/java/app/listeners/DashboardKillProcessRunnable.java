/*
 * Asks the dashboard's command receiver thread to stop by setting its stopped flag; the thread is
 * neither joined nor interrupted here.
 */
package app.listeners;

import android.util.Log;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

import app.activation.CommandReceiverThread;

public final class DashboardKillProcessRunnable implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    public DashboardKillProcessRunnable(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The receiver is read from the activity when this runs, not when the runnable was built.
        CommandReceiverThread commandReceiver = this.activity.commandReceiver;

        // A null queue fails below with NullPointerException.
        Log.i("BtAppiCmdReceiverThread", "killProcess");
        commandReceiver.stopped.set(true);
    }
}
