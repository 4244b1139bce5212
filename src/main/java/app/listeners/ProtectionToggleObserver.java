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
        ConfigProtectionActivity activity = this.activity;
        Boolean checked = (Boolean) o;
        // The toggle is set only on a change, so it is never set to its own state again.
        if (activity.smsToggle.isChecked() != checked.booleanValue()) {
            activity.smsToggle.setChecked(checked);
        }
        // Same rule as the mode observer: force alone enables settings; otherwise the type must
        // not be 1 and protection or alert must be on.
        activity.phoneNumberInput.setEnabled(((Integer) activity.protectionViewModel.getProtectionType().getValue()).intValue() != 1
                && (checked || (Boolean) activity.protectionViewModel.getPhoneAlertActivated().getValue())
                || (Boolean) activity.protectionViewModel.getBeepToCallActivated().getValue());
        activity.updatePhoneInputStyle((Boolean) activity.protectionViewModel.getPhoneAlertActivated().getValue(), checked);
    }
}
