package app.listeners;

import androidx.lifecycle.Observer;
import android.view.View;

import com.elrivio.appi.appismart.LoginActivity;
import com.elrivio.appi.appismart.R;

import java.util.Objects;

public final class LoginConnectingObserver implements Observer {
    public final LoginActivity activity;

    public LoginConnectingObserver(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        LoginActivity activity = this.activity;
        Boolean isConnecting = (Boolean) o;

        Objects.requireNonNull(activity);
        activity.connectButton.setText(isConnecting ? R.string.transfer_process : R.string.connect_btn);
        activity.mailEdit.setEnabled(!isConnecting);
        // While connecting, the code field replaces the create-account link and the email is
        // locked.
        activity.transferCodeLayout.setVisibility(isConnecting ? View.VISIBLE : View.GONE);
        activity.createAccountText.setVisibility(isConnecting ? View.GONE : View.VISIBLE);
        activity.transferCodeEdit.setEnabled(isConnecting);
        // The code field is cleared on every change, so no code carries over between attempts.
        activity.transferCodeEdit.setText("");
    }
}
