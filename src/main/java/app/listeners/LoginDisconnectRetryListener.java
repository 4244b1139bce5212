package app.listeners;

import android.content.DialogInterface;

import com.elrivio.appi.appismart.LoginActivity;

public final class LoginDisconnectRetryListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;

    public LoginDisconnectRetryListener(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Same steps as LoginDisconnectDialogListener: cancel, end loading, then
     * authenticate again with the stored email.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        activity.viewModel.setLoading(false);
        activity.authenticate(activity.credentials.email);
    }
}
