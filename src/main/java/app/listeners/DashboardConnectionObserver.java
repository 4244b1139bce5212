package app.listeners;

import androidx.lifecycle.Observer;
import android.widget.TextView;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

import app.settings.viewmodel.SettingsViewModel;

/**
 * Updates the dashboard on connection changes; while disconnected every control, and the fast menu
 * when attached, is switched off.
 */
public final class DashboardConnectionObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    public DashboardConnectionObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        AlvaNiaDashboardActivity activity = this.activity;
        Boolean connected = (Boolean) o;

        // Only a real change is handled: the first value always passes because nothing is stored
        // yet, and repeated values are ignored.
        if ((activity.connectedState == null) || (activity.connectedState.booleanValue() != connected.booleanValue())) {
            activity.connectedState = connected;
            if (connected) {
                TextView connectionStateTxt = activity.connectionStateTxt;

                connectionStateTxt.setText(activity.getResources().getString(R.string.status_connected));
                // The PTT and duplex buttons disabled while disconnected come back with the link.
                activity.setPttButtonsState(true);
                SettingsViewModel settingsViewModel = activity.viewModel;
                SettingsViewModel.VoxMode voxMode = (SettingsViewModel.VoxMode) settingsViewModel.getScreen().getValue();
                settingsViewModel.screen.setValue(voxMode);
            } else {
                TextView connectionStateTxt = activity.connectionStateTxt;

                connectionStateTxt.setText(activity.getResources().getString(R.string.status_connection));
                activity.setStartButtonState(false);
                activity.setMinusButtonState(false);
                activity.setPlusButtonState(false);
                activity.setPttButtonsState(false);
                DashboardFragment fastMenuFrag = activity.fastMenuFragment;
                if (fastMenuFrag != null) {
                    fastMenuFrag.setMenuEnabled(false);
                }
            }
        }
    }
}
