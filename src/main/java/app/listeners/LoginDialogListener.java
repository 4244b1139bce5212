package app.listeners;

import android.content.DialogInterface;

import com.elrivio.appi.appismart.LoginActivity;

/**
 * Dialog button handler that switches the login screen to transfer mode, whatever button was
 * pressed.
 */
public final class LoginDialogListener implements DialogInterface.OnClickListener {

    public final LoginActivity activity;

    public LoginDialogListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.viewModel.setTransferMode(true);
    }
}
