/*
 * Switches the registration screen from code entry to the licence details form once verification
 * is in progress.
 */
package app.listeners;

import android.view.View;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.RegisterActivity;

public final class RegisterProgressObserver implements Observer {

    public final RegisterActivity activity;

    public RegisterProgressObserver(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        Boolean inProgress = (Boolean) obj;
        // A false value changes nothing, so this observer never hides the form again; a null value
        // throws on unboxing.
        if (inProgress) {
            activity.activationCodeEdt.setEnabled(false);
            activity.activationCodeLayout.setEnabled(false);
            activity.verifyCodeButton.setEnabled(false);
            activity.noActivationCodeCheck.setVisibility(View.GONE);
            activity.licenceTypeView.setVisibility(View.VISIBLE);
            activity.companyLayout.animate().alpha(1.0f);
            activity.departmentLayout.animate().alpha(1.0f);
            activity.phoneLayout.animate().alpha(1.0f);
            activity.mailLayout.animate().alpha(1.0f);
            activity.privacyPolicyCheck.animate().alpha(1.0f);
            // Only this animation carries the listener, so RegisterLicenceAnimListener is notified
            // by the full name fade, while the other layouts fade to fully opaque alongside it.
            activity.fullNameLayout.animate().alpha(1.0f).setListener(new RegisterLicenceAnimListener(activity));
        }
    }
}
