/*
 * Refreshes the dashboard's channel label and the quick menu's status text when the eco flag
 * changes.
 */
package app.listeners;

import android.text.SpannableString;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

public final class DashboardEcoObserver implements Observer {

    public final AlvaNiaDashboardActivity activity;

    public DashboardEcoObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        Boolean eco = (Boolean) obj;
        // The label combines the current channel value with the new eco flag, so both are shown
        // together.
        SpannableString ss = activity.formatChannelLabel(activity.viewModel.getChannel().getValue(), eco);
        TextView text = activity.findViewById(R.id.appi_com_dash_general_channel_value_txt);
        // The view may be absent from the current layout, in which case the label is skipped.
        if (text != null) {
            text.setText(ss);
        }
        // Without the quick menu fragment, only the channel label is updated. Otherwise it shows
        // status_eco when the flag is true and status_lr when it is false.
        if (activity.fastMenuFragment != null) {
            String status;
            if (eco) {
                status = activity.getResources().getString(R.string.status_eco);
            } else {
                status = activity.getResources().getString(R.string.status_lr);
            }
            activity.fastMenuFragment.ecoStatusText.setText(status);
        }
    }
}
