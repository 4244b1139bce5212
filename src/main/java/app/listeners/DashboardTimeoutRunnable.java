/*
 * Waits one second on the thread that runs it, then logs and posts DashboardStartRunnable to the
 * activity's UI thread. An interrupt during the sleep ends run before both the log and the post.
 */
package app.listeners;

import android.util.Log;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class DashboardTimeoutRunnable implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    public DashboardTimeoutRunnable(AlvaNiaDashboardActivity alvaNiaDashboardActivity) {
        this.activity = alvaNiaDashboardActivity;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(1000);
            Log.i("AlvaNiaDashboardAct", "timeoutThread: TIMEOUT LAUNCHED");
            this.activity.runOnUiThread(new DashboardStartRunnable(this.activity));
        } catch (InterruptedException unused) {
            // interrupted: the timeout is cancelled
        }
    }
}
