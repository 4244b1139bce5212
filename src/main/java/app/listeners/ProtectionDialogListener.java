/*
 * Dialog click listener that cancels the dialog and then calls goToNextActivity with a null
 * intent, where the dashboard listener passes a built intent.
 */
package app.listeners;

import android.content.DialogInterface;

import com.elrivio.appi.appismart.ConfigProtectionActivity;

public class ProtectionDialogListener implements DialogInterface.OnClickListener {
    public final ConfigProtectionActivity activity;

    public ProtectionDialogListener(final ConfigProtectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.cancel();
        this.activity.goToNextActivity(null);
    }
}
