/*
 * Shows the observed sidetone level in two places. One is the fast menu fragment's level text,
 * written only when the fragment exists, its view is created and that text view is set. The other
 * is the sidetone screen's value view, whenever findViewById finds it.
 */
package app.listeners;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

public final class DashboardSidetoneObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void onChanged(Object object) {
        Integer sidetone = (Integer) object;
        // String.format without a locale argument formats with the default locale.
        String text = String.format("%d", sidetone);
        DashboardFragment fragment = activity.fastMenuFragment;
        if (fragment != null && fragment.viewCreated && fragment.sidetoneLevelText != null) {
            fragment.sidetoneLevelText.setText(text);
        }
        TextView view = activity.findViewById(R.id.appi_com_dash_sidetone_value_txt);
        if (view != null) {
            // This view reads the value back from the view model rather than using the observed
            // value, and toString needs that LiveData to hold a value.
            view.setText(activity.viewModel.getSidetone().getValue().toString());
        }
    }

    public DashboardSidetoneObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
