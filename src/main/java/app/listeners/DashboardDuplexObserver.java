/*
 * Switches the dashboard between duplex and push-to-talk visuals when the observed duplex flag
 * changes. The activity's duplexShown field records the state last drawn, so a repeated value does
 * not replay the animation.
 */
package app.listeners;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.util.Log;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

public final class DashboardDuplexObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void onChanged(Object object) {
        Boolean aBoolean = (Boolean) object;

        Log.i("AlvaNiaDashboardAct", " mViewModel.getIsDuplex().observe - isActivated = " + aBoolean);

        // test if changing from previous value
        if (aBoolean != activity.duplexShown) {
            // True loads the PTT-to-duplex switch animation and the duplex button image. False
            // loads the reverse animation and the disabled PTT image. The animation then starts
            // from the drawable that was just set.
            activity.duplexSwitchButton.setImageResource(aBoolean ? R.drawable.adv_switch_ptt_to_duplex : R.drawable.adv_switch_duplex_to_ptt);
            activity.pttButton.setImageResource(aBoolean ? R.drawable.back_btn_duplex : R.drawable.back_btn_ptt_disabled);

            // play animation switch
            AnimatedVectorDrawable avd = (AnimatedVectorDrawable) activity.duplexSwitchButton.getDrawable();
            activity.duplexShown = aBoolean;
            avd.start();
        }
    }

    public DashboardDuplexObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
