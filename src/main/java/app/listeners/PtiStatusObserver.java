/*
 * Reflects the PTI enabled flag in the dashboard. The fast-menu PTI status text reads on or off,
 * and the general PTI image is shown or hidden. Both views are optional, since the fragment field
 * or the looked-up image may be null. On a false value a pending abort is consumed and, if it was
 * set, the APC02 command is built and passed to sendBtCommand.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.activation.ApcCommands;
import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

public final class PtiStatusObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    public PtiStatusObserver(AlvaNiaDashboardActivity alvaNiaDashboardActivity) {
        this.activity = alvaNiaDashboardActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        // A null value throws on unboxing here.
        boolean enabled = (Boolean) obj;
        ImageView imageView = this.activity.findViewById(R.id.appi_com_dash_general_pti_option_value_img);
        Log.i("AlvaNiaDashboardAct", "mViewModel.getPtiEnabled().observe -  isActivated? " + enabled);
        DashboardFragment dashboardFragment = this.activity.fastMenuFragment;
        if (enabled) {
            if (dashboardFragment != null) {
                dashboardFragment.ptiStatusText.setText(this.activity.getResources().getString(R.string.status_on));
            }
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dashboardFragment != null) {
                dashboardFragment.ptiStatusText.setText(this.activity.getResources().getString(R.string.status_off));
            }
            if (imageView != null) {
                imageView.setVisibility(View.INVISIBLE);
            }
            // getAndSet(false) reads and clears the flag in one step, so one pending abort sends
            // APC02 at most once even if false arrives twice.
            if (this.activity.pendingAbort.getAndSet(false)) {
                this.activity.sendBtCommand(ApcCommands.buildCommand("APC02"));
            }
        }
    }
}
