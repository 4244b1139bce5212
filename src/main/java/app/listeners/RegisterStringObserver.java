package app.listeners;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.RegisterActivity;

/** Implementation of the {@link Observer} interface
 * to observe 'String message' (LiveData parameter). Activate/show or deactivate/hide the 'verify' buttons.
 */
public final class RegisterStringObserver implements Observer {
    public final RegisterActivity activity;

    public RegisterStringObserver(RegisterActivity activityParam) {
        this.activity = activityParam;
    }

    @Override
    public final void onChanged(Object object) {
        final RegisterActivity activity = this.activity;
        // A new message is combined with the current loading value, because the verify button
        // depends on both.
        activity.updateVerifyButton((String)object, activity.viewModel.noActivationCode.getValue());
    }
}
