/*
 * Redraws the rank-2 signal icon when the observed connection state changes. The activity's
 * lastRank2State keeps the state last drawn, so an equal state arriving again does nothing. A new
 * state is drawn steady or animated according to the rank-2 alert flag.
 */
package app.listeners;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

import app.settings.viewmodel.SettingsViewModel;

public final class DashboardSelectedObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void onChanged(Object object) {
        SettingsViewModel.ConnectionState currentState = (SettingsViewModel.ConnectionState)object;

        // equals is called on the new state, so the observed value must be non-null. A null
        // lastRank2State always counts as different.
        if (!currentState.equals(activity.lastRank2State)) {
            activity.lastRank2State = currentState;

            // The rank-2 icon is animated while rank 2 is in alert and steady otherwise.
            if (!activity.viewModel.getRank2Alert().getValue())
                activity.setRssiIcon(currentState, activity.rssiRank2Img);
            else
                activity.setAlertAnimation(currentState, activity.rssiRank2Img);
        }
    }

    public DashboardSelectedObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
