/*
 * Ends the device search on the UI thread by having the search screen finish with its device list.
 */
package app.listeners;

import com.elrivio.appi.appismart.SearchAlvaNiaActivity;

public final class SearchStopRunnable implements Runnable {
    public final SearchAlvaNiaActivity activity;

    public SearchStopRunnable(SearchAlvaNiaActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finishWithDeviceList();
    }
}
