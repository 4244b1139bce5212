/*
 * Keeps the protection screen's email field and its border in step with the view model's email
 * address.
 */
package app.listeners;

import android.util.Log;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.ConfigProtectionActivity;
import com.elrivio.appi.appismart.R;

/**
 * Email address observer
 */
public final class EmailAddressObserver implements Observer {

    public final ConfigProtectionActivity activity;

    public EmailAddressObserver(ConfigProtectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        String address = (String) obj;
        Log.i("ConfigProtectionAct", " mViewModel.getEmailAddress().observe");
        // red border only when the email check is on and no address is set
        if ((address == null || address.isEmpty() || !activity.protectionViewModel.getEmailAlertActivated().getValue()) && ((address == null || address.isEmpty()) && activity.protectionViewModel.getEmailAlertActivated().getValue())) {
            // The condition reduces to a null or empty address while the alert is on. For example,
            // "" with the alert on gives red, while "" with it off, or any non-empty address,
            // gives white. A null alert value throws on unboxing.
            activity.mailAddressLayout.setBackgroundResource(R.drawable.back_red_border_orange);
        } else {
            activity.mailAddressLayout.setBackgroundResource(R.drawable.back_white_border_orange);
        }
        // Skips setText when the field already shows this address, so text the user typed is not
        // rewritten in place. A null address never equals the field text and clears the field.
        if (activity.mailAddressEdit.getText().toString().equals(address)) {
            return;
        }
        activity.mailAddressEdit.setText(address);
    }
}
