package app.listeners;

import android.content.DialogInterface;

import com.elrivio.appi.appismart.LoginActivity;

public final class LoginDisconnectDialogListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;

    public LoginDisconnectDialogListener(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Closes the disconnect dialog, ends loading and retries authentication with the stored
     * email, as LoginDisconnectRetryListener does.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.viewModel.setLoading(false);
        activity.authenticate(activity.credentials.email);
    }
}
