/*
 * Reflects a vox option change on the dashboard: an icon shows only for a non-zero option, the
 * fast menu prints the option number, and the vox text view prints the activity's voxValue.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

import java.util.Locale;

public final class DashboardVoxObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    public DashboardVoxObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Integer voxOption = (Integer) o;

        // Each view is looked up at change time and skipped when it is absent.
        ImageView voxOptionImg = activity.findViewById(R.id.appi_com_dash_general_vox_option_value_img);

        if (voxOptionImg != null) {
            if (voxOption != 0) {
                voxOptionImg.setVisibility(View.VISIBLE);
            } else {
                voxOptionImg.setVisibility(View.INVISIBLE);
            }
        }
        DashboardFragment fastMenuFrag = activity.fastMenuFragment;
        if (fastMenuFrag != null) {
            String voxStr = voxOption.toString();

            fastMenuFrag.voxStatusText.setText(voxStr);
        }
        TextView voxTxtView = activity.findViewById(R.id.appi_com_dash_vox_value_txt);
        if (voxTxtView != null) {
            // This text comes from activity.voxValue, not from the observed option, so it shows
            // whatever that field holds at the time. The default locale formats the number, so the
            // digits follow the device language.
            voxTxtView.setText(String.format(Locale.getDefault(), "%d", activity.voxValue));
        }
    }
}
