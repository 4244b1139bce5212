package app.listeners;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

import app.settings.viewmodel.SettingsViewModel;

/**
 * Redraws the rank-1 signal icon from the current rank-1 connection state. A false flag gives the
 * steady icon and a true flag gives the alert animation.
 */
public final class DashboardChannelObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void onChanged(Object object) {
        AlvaNiaDashboardActivity activity = this.activity;
        Boolean alert = (Boolean) object;
        if (!alert) {
            activity.setRssiIcon((SettingsViewModel.ConnectionState) activity.viewModel.getRank1State().getValue(), activity.rssiRank1Img);
        } else {
            activity.setAlertAnimation((SettingsViewModel.ConnectionState) activity.viewModel.getRank1State().getValue(), activity.rssiRank1Img);
        }
    }

    public DashboardChannelObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
