/*
 * Holds the splash screen for the rest of a two-second window, then starts the target activity
 * from the UI thread.
 */
package app.listeners;

import android.content.Context;

import com.elrivio.appi.appismart.SplashScreenActivity;

public final class SplashDelayRunnable implements Runnable {
    public final SplashScreenActivity activity;
    public final long startTime;
    public final Context context;
    public final Class targetClass;

    public SplashDelayRunnable(SplashScreenActivity activity, long startTime, Context context, Class targetClass) {
        this.activity = activity;
        this.startTime = startTime;
        this.context = context;
        this.targetClass = targetClass;
    }

    @Override
    public final void run() {
        // The wait is 2000 minus startTime milliseconds, so a startTime of 500 gives a 1500 ms
        // sleep.
        long delay = 2000 - startTime;

        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // An interrupted sleep is only printed, and the target activity still starts.
            e.printStackTrace();
        }
        activity.runOnUiThread(new StartActivityRunnable(activity, context, targetClass));
    }
}
