package app.listeners;

import com.elrivio.appi.appismart.ConfigProtectionActivity;

public final class ProtectionToggleObserver implements b.n.q {
    public final ConfigProtectionActivity activity;

    public ProtectionToggleObserver(final ConfigProtectionActivity configProtectionActivity) {
        this.activity = configProtectionActivity;
    }

    @Override
    public final void a(final Object o) {
        ConfigProtectionActivity activity = this.activity;
        Boolean checked = (Boolean) o;
        // The toggle is set only on a change, so it is never set to its own state again.
        if (activity.protectionToggle.isChecked() != checked.booleanValue()) {
            activity.protectionToggle.setChecked(checked);
        }
        // Same rule as the mode observer: force alone enables settings; otherwise the type must
        // not be 1 and protection or alert must be on.
        activity.settingsButton.setEnabled(((Integer) activity.viewModel.getProtectionType().d()).intValue() != 1
                && (checked || (Boolean) activity.viewModel.getAlertEnabled().d())
                || (Boolean) activity.viewModel.getForceEnabled().d());
        activity.updateProtectionState((Boolean) activity.viewModel.getProtectionEnabled().d(), checked);
    }
}
