/*
 * Switches the login form between normal and transfer mode, and the button label, email field,
 * code field and create-account link all follow the observed flag.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import android.view.View;

import com.elrivio.appi.appismart.LoginActivity;
import com.elrivio.appi.appismart.R;

public final class LoginConnectingObserver implements Observer {
    public final LoginActivity activity;

    public LoginConnectingObserver(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Boolean transferMode = (Boolean) o;

        activity.connectButton.setText(transferMode ? R.string.transfer_process : R.string.connect_btn);
        activity.mailEdit.setEnabled(!transferMode);
        // In transfer mode, the code field replaces the create-account link and the email is
        // locked.
        activity.transferCodeLayout.setVisibility(transferMode ? View.VISIBLE : View.GONE);
        activity.createAccountText.setVisibility(transferMode ? View.GONE : View.VISIBLE);
        activity.transferCodeEdit.setEnabled(transferMode);
        // The code field is emptied on every change, in both directions, so a stale code never
        // carries over.
        activity.transferCodeEdit.setText("");
    }
}
