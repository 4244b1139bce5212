/*
 * Runnable meant for a background thread: it waits 200 ms, posts a DashboardApcRunnable to the UI
 * thread, waits another 200 ms, and then finishes the activity on the UI thread.
 */
package app.listeners;

import android.util.Log;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class FinishActivityTask implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    public FinishActivityTask(final AlvaNiaDashboardActivity alvaNiaDashboardActivity) {
        this.activity = alvaNiaDashboardActivity;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(200L);
            activity.runOnUiThread(new DashboardApcRunnable(activity));
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            Log.e("AlvaNiaDashboardAct", "onActivityResult - Thread sleep", e);
        } finally {
            // Placed in finally, so the activity finishes even when a sleep is interrupted.
            activity.runOnUiThread(() -> activity.finish());
        }
    }
}
