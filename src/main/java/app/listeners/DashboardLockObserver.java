/*
 * Redraws the rank-3 signal icon when the observed alert flag changes, using the view model's
 * current rank-3 state: false draws the steady icon and true starts the alert animation. The
 * observed value is unboxed, so it must be non-null.
 */
package app.listeners;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class DashboardLockObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void onChanged(Object object) {
        Boolean alert = (Boolean) object;
        if (!alert) {
            activity.setRssiIcon(activity.viewModel.getRank3State().getValue(), activity.rssiRank3Img);
        } else {
            activity.setAlertAnimation(activity.viewModel.getRank3State().getValue(), activity.rssiRank3Img);
        }
    }

    public DashboardLockObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
