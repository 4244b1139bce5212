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
        ConfigProtectionActivity activity = this.activity;
        Boolean isVisible = (Boolean) obj;
        // The toggle is touched only when its state differs from the observed value.
        if (activity.mailToggle.isChecked() != isVisible.booleanValue()) {
            activity.mailToggle.setChecked(isVisible.booleanValue());
        }
        // Editing is allowed only when the mode is not 1 and the toggle is on. A null mode value
        // throws on unboxing.
        activity.mailAddressEdit.setEnabled(((Integer) activity.protectionViewModel.getProtectionType().getValue()).intValue() != 1 && isVisible.booleanValue());
        activity.mailAddressLayout.setEnabled(((Integer) activity.protectionViewModel.getProtectionType().getValue()).intValue() != 1 && isVisible.booleanValue());
    }
}
