package app.listeners;

import androidx.lifecycle.Observer;
import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

public final class DashboardModeObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    public DashboardModeObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        // Draw Rssi rank icon
        Boolean alert = (Boolean) o;

        // Without a rank-2 alert the rank-2 state sets the RSSI icon; with one the same image
        // shows the alert animation instead.
        if (!alert) {
            activity.setRssiIcon(activity.viewModel.getRank2State().getValue(), activity.rssiRank2Img);
        } else {
            activity.setAlertAnimation(activity.viewModel.getRank2State().getValue(), activity.rssiRank2Img);
        }
    }
}
