/*
 * Keeps the beep-to-call switch and phone-number field of the protection configuration screen in
 * step with the beep-to-call value. On each change it swaps the switch image for the matching
 * off-to-on or on-to-off animated vector and starts it. It then recomputes from the view model's
 * protection type and alert flags whether the phone input is enabled.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.util.Log;

import com.elrivio.appi.appismart.ConfigProtectionActivity;
import com.elrivio.appi.appismart.R;

public final class BeepToCallObserver implements Observer {
    public final ConfigProtectionActivity activity;

    public BeepToCallObserver(ConfigProtectionActivity configProtectionActivity) {
        this.activity = configProtectionActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        Boolean bool = (Boolean) obj;
        Log.i("ConfigProtectionAct", " mViewModel.getBeepToCallActivated().observe - isActivated = " + bool);
        // The image is replaced before the next line so that the newly set animation is the one
        // started; that cast needs both drawables to be animated vectors.
        this.activity.onOffButton.setImageResource(bool ? R.drawable.adv_switch_off_to_on : R.drawable.adv_switch_on_to_off);
        ((AnimatedVectorDrawable) this.activity.onOffButton.getDrawable()).start();
        // Because && binds tighter than ||, an activated beep-to-call enables the input even when
        // the protection type is 1. Null values throw on unboxing.
        this.activity.phoneNumberInput.setEnabled(this.activity.protectionViewModel.getProtectionType().getValue() != 1
                && (this.activity.protectionViewModel.getPhoneAlertActivated().getValue()
                || this.activity.protectionViewModel.getSmsAlertActivated().getValue())
                || bool);
    }
}
