/*
 * Caps a device search at 12 seconds: it waits in 100 ms steps and then posts the stop runnable to
 * the UI thread, unless the thread was interrupted first.
 */
package app.listeners;

import android.util.Log;

import com.elrivio.appi.appismart.SearchAlvaNiaActivity;

public final class SearchTimeoutRunnable implements Runnable {
    public final SearchAlvaNiaActivity activity;

    public SearchTimeoutRunnable(SearchAlvaNiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        long startTime = System.currentTimeMillis();

        try {
            long timeout = 12000L;
            // Checking the interrupt flag at each step lets an interrupt end the wait within about
            // 100 ms.
            while (((System.currentTimeMillis() - startTime) < timeout) && !Thread.currentThread().isInterrupted())
                Thread.sleep(100);

            // stop the search only if this thread was not interrupted
            if (!Thread.currentThread().isInterrupted())
                activity.runOnUiThread(new SearchStopRunnable(activity));
        } catch (InterruptedException e) {
            // An interrupt that arrives during sleep lands here, so no stop is posted in that
            // case.
            Log.e("SearchAlvaNiaActivity", "callAsyncStopResearchWhenMaxTimeReached run - Sleep Interrupted", e);
        }
        Log.i("SearchAlvaNiaActivity", "End of closeWhenMaxTimeReachedThread");
    }
}
