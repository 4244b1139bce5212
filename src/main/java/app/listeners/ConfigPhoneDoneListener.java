package app.listeners;

import android.util.Log;
import android.view.View;

import com.elrivio.appi.appismart.ConfigProtectionActivity;

import net.rimoto.intlphoneinput.IntlPhoneInput;

/**
 * Hides the phone suggestions list whether or not the number is valid; validity is only logged.
 */
public final class ConfigPhoneDoneListener implements IntlPhoneInput.IntlPhoneInputListener {
    // config view instance
    public final ConfigProtectionActivity activity;
    /**
     * called when the keyboard action is done
     *
     * @param view        current view instance
     * @param isValid     true if phoneNumber is valid
     */
    @Override
    public final void done(View view, boolean isValid) {
        Log.i("ConfigProtectionAct", " phoneNumberIntl.setOnKeyboardDone - isValid" + isValid);

        // hide suggestions list
        activity.phoneNumberList.setVisibility(View.GONE);
    }

    public ConfigPhoneDoneListener(ConfigProtectionActivity activity) {
        this.activity = activity;
    }
}
