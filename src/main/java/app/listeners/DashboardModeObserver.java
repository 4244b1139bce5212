package app.listeners;

import androidx.lifecycle.Observer;
import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

import java.util.Objects;

import app.settings.viewmodel.SettingsViewModel;

public final class DashboardModeObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    public DashboardModeObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        // Draw Rssi rank icon
        AlvaNiaDashboardActivity activity = this.activity;
        Boolean isPTTMode = (Boolean) o;

        Objects.requireNonNull(activity);
        // Outside PTT mode the connection device sets the RSSI icon; in PTT mode the same image
        // shows the alert animation instead.
        if (!isPTTMode) {
            activity.setRssiIcon((SettingsViewModel.ConnectionState) activity.viewModel.getRank2State().getValue(), activity.rssiRank2Img);
        } else {
            activity.setAlertAnimation((SettingsViewModel.ConnectionState) activity.viewModel.getRank2State().getValue(), activity.rssiRank2Img);
        }
    }
}
