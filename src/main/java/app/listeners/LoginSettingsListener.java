package app.listeners;

import com.elrivio.appi.appismart.LoginActivity;

import app.bluetooth.ui.DialogHelper;

public final class LoginSettingsListener implements DialogHelper.ResultCallback {
    public final LoginActivity activity;

    public LoginSettingsListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(boolean accepted) {
        // Passes the dialog answer, true or false, into the view model's loading flag.
        activity.viewModel.setLoading(accepted);
    }
}
