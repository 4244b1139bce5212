package app.listeners;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.RegisterActivity;

import app.settings.viewmodel.ViewStateHolder;

/** Implementation of the {@link Observer} interface
 * to observe 'loading' flag (LiveData parameter). Show/activate or hide/deactivate the
 * required form elements. Activate/show or deactivate/hide the 'verify' buttons and messages.
 */
public final class RegisterStateObserver implements Observer {
    public final RegisterActivity activity;

    public RegisterStateObserver(RegisterActivity activityParam) {
        this.activity = activityParam;
    }

    @Override
    public final void onChanged(Object object) {
        final RegisterActivity activity = this.activity;
        Boolean loading = (Boolean)object;
        // locked must hold a value, because it is unboxed here.
        activity.toggleFormVisibility(loading, activity.viewModel.locked.getValue().booleanValue());

        ViewStateHolder state = activity.viewModel;
        // the message LiveData is created on first use
        if (state.activationCode == null) {
            state.activationCode = new MutableLiveData<>();
        }
        // The verify button depends on both the message and the loading flag, so it is refreshed
        // on every loading change.
        activity.updateVerifyButton(state.activationCode.getValue(), loading);

        activity.activationCodeLayout.setEnabled(!loading);
        // While loading, the activation code is cleared and locked, so the field is empty when it
        // is enabled again.
        if (loading)
            activity.activationCodeEdt.setText("");
        activity.activationCodeEdt.setEnabled(!loading);
    }
}
