package app.listeners;

import androidx.lifecycle.Observer;
import com.elrivio.appi.appismart.ConfigProtectionActivity;

public final class ProtectionToggleObserver implements Observer {
    public final ConfigProtectionActivity activity;

    public ProtectionToggleObserver(final ConfigProtectionActivity configProtectionActivity) {
        this.activity = configProtectionActivity;
    }

    @Override
    public final void onChanged(final Object o) {
        Boolean checked = (Boolean) o;
        // The toggle is set only on a change, so it is never set to its own state again.
        if (activity.smsToggle.isChecked() != checked) {
            activity.smsToggle.setChecked(checked);
        }
        // Same rule as the mode observer: Beep To Call alone enables the input; otherwise the type
        // must not be 1 and the SMS or phone alert must be on.
        activity.phoneNumberInput.setEnabled(activity.protectionViewModel.getProtectionType().getValue() != 1
                && (checked || activity.protectionViewModel.getPhoneAlertActivated().getValue())
                || activity.protectionViewModel.getBeepToCallActivated().getValue());
        activity.updatePhoneInputStyle(activity.protectionViewModel.getPhoneAlertActivated().getValue(), checked);
    }
}
