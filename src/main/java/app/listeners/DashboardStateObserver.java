/*
 * Observer that mirrors the rank-3 connection state onto the dashboard's rank-3 RSSI image. It
 * draws either a static icon or an alert animation, depending on the view model's rank-3 alert
 * flag.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

import app.settings.viewmodel.SettingsViewModel;

public final class DashboardStateObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    public DashboardStateObserver(final AlvaNiaDashboardActivity alvaNiaDashboardActivity) {
        this.activity = alvaNiaDashboardActivity;
    }

    @Override
    public final void onChanged(final Object o) {
        SettingsViewModel.ConnectionState state = (SettingsViewModel.ConnectionState) o;
        // A state equal to the activity's lastRank3State is skipped, so repeated values cause no
        // redraw; the stored state is updated before drawing.
        if (!state.equals(activity.lastRank3State)) {
            activity.lastRank3State = state;
            if (!activity.viewModel.getRank3Alert().getValue()) {
                activity.setRssiIcon(state, activity.rssiRank3Img);
            } else {
                activity.setAlertAnimation(state, activity.rssiRank3Img);
            }
        }
    }
}
