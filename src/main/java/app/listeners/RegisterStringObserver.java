package app.listeners;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.RegisterActivity;

/** Implementation of the {@link Observer} interface
 * to observe the typed 'activation code' (LiveData parameter). Activate/show or deactivate/hide the 'verify' buttons.
 */
public final class RegisterStringObserver implements Observer {
    public final RegisterActivity activity;

    public RegisterStringObserver(RegisterActivity activityParam) {
        this.activity = activityParam;
    }

    @Override
    public final void onChanged(Object object) {
        // A new code is combined with the current no-code value, because the verify button
        // depends on both.
        activity.updateVerifyButton((String)object, activity.viewModel.noActivationCode.getValue());
    }
}
