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
        Boolean aBoolean = (Boolean)object;

        if (activity.phoneToggle.isChecked() != aBoolean)
            activity.phoneToggle.setChecked(aBoolean);
        // Because && binds tighter than ||, Beep To Call alone enables the input in any mode.
        // Otherwise the protection type must differ from 1 and the phone or SMS flag must be true.
        activity.phoneNumberInput.setEnabled((activity.protectionViewModel.getProtectionType().getValue() != 1) &&
                (aBoolean  || activity.protectionViewModel.getSmsAlertActivated().getValue())
                ||
                activity.protectionViewModel.getBeepToCallActivated().getValue());

        // The style depends on both the observed value and the stored SMS value.
        activity.updatePhoneInputStyle(aBoolean, activity.protectionViewModel.getSmsAlertActivated().getValue());
    }

    public ConfigProtectionChecksObserver(ConfigProtectionActivity activity) {
        this.activity = activity;
    }
}
