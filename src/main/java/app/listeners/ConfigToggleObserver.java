package app.listeners;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.ConfigProtectionActivity;

/**
 * toggle state observer
 */
public final class ConfigToggleObserver implements Observer {

    public final ConfigProtectionActivity activity;

    public ConfigToggleObserver(ConfigProtectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        Boolean emailAlert = (Boolean) obj;
        // The toggle is touched only when its state differs from the observed value.
        if (activity.mailToggle.isChecked() != emailAlert) {
            activity.mailToggle.setChecked(emailAlert);
        }
        // Editing is allowed only when the protection type is not 1 and the toggle is on. A null
        // protection type throws on unboxing.
        activity.mailAddressEdit.setEnabled(activity.protectionViewModel.getProtectionType().getValue() != 1 && emailAlert);
        activity.mailAddressLayout.setEnabled(activity.protectionViewModel.getProtectionType().getValue() != 1 && emailAlert);
    }
}
