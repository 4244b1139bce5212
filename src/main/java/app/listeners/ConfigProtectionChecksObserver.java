package app.listeners;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.ConfigProtectionActivity;

/** Implementation of the {@link Observer} interface
 * to observe the 'phone-checked' LiveData parameter. Syncs the toggle and
 * manages the activation of the 'phone number' entry.
 */
public final class ConfigProtectionChecksObserver implements Observer {
    public final ConfigProtectionActivity activity;

    @Override
    public final void onChanged(Object object) {
        final ConfigProtectionActivity activity = this.activity;
        Boolean aBoolean = (Boolean)object;

        if (activity.phoneToggle.isChecked() != aBoolean.booleanValue())
            activity.phoneToggle.setChecked(aBoolean);
        // Because && binds tighter than ||, SMS checked alone enables the input in any mode.
        // Otherwise the mode must differ from 1 and one of the phone flags must be true.
        activity.phoneNumberInput.setEnabled((((Integer) activity.protectionViewModel.getProtectionType().getValue()).intValue() != 1) &&
                (aBoolean  || (Boolean) activity.protectionViewModel.getSmsAlertActivated().getValue())
                ||
                ((Boolean) activity.protectionViewModel.getBeepToCallActivated().getValue()));

        // The style depends on both the observed value and the stored phone-checked value.
        activity.updatePhoneInputStyle(aBoolean, (Boolean) activity.protectionViewModel.getSmsAlertActivated().getValue());
    }

    public ConfigProtectionChecksObserver(ConfigProtectionActivity activity) {
        this.activity = activity;
    }
}
