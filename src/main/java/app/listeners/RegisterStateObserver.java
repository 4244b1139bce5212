package app.listeners;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.RegisterActivity;

import app.settings.viewmodel.ViewStateHolder;

/** Implementation of the {@link Observer} interface
 * to observe the 'no activation code' flag (LiveData parameter). Show/activate or hide/deactivate the
 * required form elements. Activate/show or deactivate/hide the 'verify' buttons and messages.
 */
public final class RegisterStateObserver implements Observer {
    public final RegisterActivity activity;

    public RegisterStateObserver(RegisterActivity activityParam) {
        this.activity = activityParam;
    }

    @Override
    public final void onChanged(Object object) {
        Boolean noActivationCode = (Boolean)object;
        // locked must hold a value, because it is unboxed here.
        activity.toggleFormVisibility(noActivationCode, activity.viewModel.locked.getValue());

        ViewStateHolder state = activity.viewModel;
        // the activation code LiveData is created on first use
        if (state.activationCode == null) {
            state.activationCode = new MutableLiveData<>();
        }
        // The verify button depends on both the code and the no-code flag, so it is refreshed on
        // every change of the flag.
        activity.updateVerifyButton(state.activationCode.getValue(), noActivationCode);

        activity.activationCodeLayout.setEnabled(!noActivationCode);
        // With no activation code, the code field is cleared and locked, so it is empty when it
        // is enabled again.
        if (noActivationCode)
            activity.activationCodeEdt.setText("");
        activity.activationCodeEdt.setEnabled(!noActivationCode);
    }
}
