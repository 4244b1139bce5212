package app.listeners;

import android.content.DialogInterface;

import com.elrivio.appi.appismart.ConfigProtectionActivity;

public final class ConfigProtectionCancelListener implements DialogInterface.OnClickListener {
    public final ConfigProtectionActivity configActivity;

    public ConfigProtectionCancelListener(ConfigProtectionActivity configProtectionActivity) {
        this.configActivity = configProtectionActivity;
    }

    /**
     * Beep To Call is switched off and the protection type set to 1 before the dialog is
     * cancelled, whichever button index i is.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.configActivity.protectionViewModel.protectionType.setValue(1);
        this.configActivity.protectionViewModel.setBeepToCallActivated(false);
        dialogInterface.cancel();
    }
}
