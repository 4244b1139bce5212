package app.listeners;

import androidx.lifecycle.Observer;
import app.settings.viewmodel.SettingsViewModel.ConnectionState;
import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class DashboardRank1StateObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    /**
     * Reacts only when the state differs from lastRank1State. While lastRank1State is still null,
     * equals fails, so the first state is always shown.
     */
    @Override
    public final void onChanged(Object obj) {
        ConnectionState connectionState = (ConnectionState) obj;
        if (!connectionState.equals(this.activity.lastRank1State)) {
            this.activity.lastRank1State = connectionState;
            // A rank-1 alert shows the alert animation instead of the RSSI icon. A null alert value
            // throws on unboxing.
            if (!this.activity.viewModel.getRank1Alert().getValue()) {
                this.activity.setRssiIcon(connectionState, this.activity.rssiRank1Img);
            } else {
                this.activity.setAlertAnimation(connectionState, this.activity.rssiRank1Img);
            }
        }
    }

    public DashboardRank1StateObserver(AlvaNiaDashboardActivity alvaNiaDashboardActivity) {
        this.activity = alvaNiaDashboardActivity;
    }
}
