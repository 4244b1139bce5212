/*
 * Drives the login form while a request is loading: the connect button shows a running animation
 * and is disabled, inputs lock, and the button state is recomputed for the normal or transfer
 * flow.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import android.graphics.drawable.AnimatedVectorDrawable;

import com.elrivio.appi.appismart.LoginActivity;
import com.elrivio.appi.appismart.R;

public final class LoginLoadingObserver implements Observer {
    public final LoginActivity activity;

    public LoginLoadingObserver(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Boolean isLoading = (Boolean) o;

        activity.transferCodeEdit.setEnabled(!isLoading);
        if (isLoading) {
            // A fresh drawable is fetched and started each time loading begins, and when loading
            // ends the static login icon replaces it.
            AnimatedVectorDrawable adv = (AnimatedVectorDrawable) activity.getResources().getDrawable(R.drawable.adv_loading);

            activity.connectButton.setCompoundDrawablesWithIntrinsicBounds(adv, null, null, null);
            adv.start();
        } else {
            activity.connectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_login, 0, 0, 0);
        }
        activity.connectButton.setEnabled(!isLoading);
        // In normal mode the email field unlocks when loading ends. In transfer mode it stays
        // locked either way, as the connecting observer also sets it.
        if (!activity.viewModel.getTransferMode().getValue()) {
            activity.updateButtonState(activity.mailEdit.getText().toString(), isLoading);
            activity.mailEdit.setEnabled(!isLoading);
        } else {
            // Connection state (on transfer account process)
            activity.updateTransferButtonState(activity.mailEdit.getText().toString(), activity.transferCodeEdit.getText().toString(), isLoading);
            activity.mailEdit.setEnabled(false);
        }
    }
}
