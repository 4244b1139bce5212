package app.listeners;

import android.content.DialogInterface;

import com.elrivio.appi.appismart.LoginActivity;

public final class LoginRetryClickListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        // Loading is cleared first, then authentication runs again with the stored
        // credential key.
        activity.viewModel.setLoading(false);
        activity.authenticate(activity.credentials.email);
    }

    public LoginRetryClickListener(LoginActivity activity) {
        this.activity = activity;
    }
}
