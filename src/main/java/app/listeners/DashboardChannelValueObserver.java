/*
 * Shows a new channel number in two places: as two-digit text in the fast menu when that fragment
 * exists, and as a formatted label in the dashboard view when that view is present.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import android.text.SpannableString;
import android.widget.TextView;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

public final class DashboardChannelValueObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    public DashboardChannelValueObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Integer channelAsInt = (Integer) o;
        // Zero padding turns 7 into "07", while numbers of two or more digits, such as 12 or 123,
        // print unchanged.
        String channelValue = String.format("%02d", channelAsInt);
        DashboardFragment fastMenuFrag = activity.fastMenuFragment;

        if (fastMenuFrag != null) {
            fastMenuFrag.channelStatusText.setText(channelValue);
        }
        // The label also depends on the eco flag as read now; a later eco change does
        // not redraw it here.
        SpannableString sb = activity.formatChannelLabel(channelAsInt, activity.viewModel.getEcoEnabled().getValue());
        // The view is looked up on every change and may be absent from the current layout, hence
        // the null check.
        TextView channelTxtView = activity.findViewById(R.id.appi_com_dash_general_channel_value_txt);

        if (channelTxtView != null) {
            channelTxtView.setText(sb);
        }
    }
}
