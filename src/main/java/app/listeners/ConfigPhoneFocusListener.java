/*
 * Shows or hides the activity's phone number list from the boolean passed to the phone input's
 * done callback: true hides the list with GONE, and false makes it visible again.
 */
package app.listeners;

import android.view.View;

import com.elrivio.appi.appismart.ConfigProtectionActivity;

import net.rimoto.intlphoneinput.IntlPhoneInput;

public final class ConfigPhoneFocusListener implements IntlPhoneInput.IntlPhoneInputListener {
    // config view instance
    public final ConfigProtectionActivity activity;

    @Override
    public final void done(View view, boolean hasFocus) {
        activity.phoneNumberList.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
    }

    public ConfigPhoneFocusListener(ConfigProtectionActivity activity) {
        this.activity = activity;
    }
}
