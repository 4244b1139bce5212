/*
 * Shows the general volume and keeps the plus and minus buttons within range, but only while the
 * GENERAL screen is shown; on other screens a change is ignored.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import android.widget.TextView;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

import app.settings.viewmodel.SettingsViewModel;

public final class DashboardVolumeObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    public DashboardVolumeObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Integer generalVolumeValue = (Integer) o;

        if (activity.viewModel.getScreen().getValue() == SettingsViewModel.VoxMode.GENERAL) {
            // The view may be missing from the current layout, so it is checked for null.
            TextView channelTxtView = activity.findViewById(R.id.appi_com_dash_general_volume_value_txt);

            if (channelTxtView != null) {
                channelTxtView.setText(generalVolumeValue.toString());
            }
            // Button states change only while connected; otherwise they keep their current
            // state.
            if (activity.viewModel.getConnected().getValue()) {
                // A volume of 10 or more disables plus and leaves minus on; 1 or less, for example
                // 0, disables minus and leaves plus on; anything in between, for example 5, turns
                // both on.
                if (generalVolumeValue < 10) {
                    activity.setPlusButtonState(true);
                    if (generalVolumeValue <= 1)
                        activity.setMinusButtonState(false);
                    else
                        activity.setMinusButtonState(true);
                } else {
                    activity.setPlusButtonState(false);
                    activity.setMinusButtonState(true);
                }
            }
        }
    }
}
