/*
 * Confirms the SMS check from a dialog: any open registration and login screens are closed, and a
 * fresh login screen is started with the email from the licence info.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.elrivio.appi.appismart.CheckSmsActivity;
import com.elrivio.appi.appismart.LoginActivity;
import com.elrivio.appi.appismart.RegisterActivity;

public final class CheckSmsOkClickListener implements DialogInterface.OnClickListener {
    public final CheckSmsActivity activity;

    public CheckSmsOkClickListener(CheckSmsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity registerActivity = RegisterActivity.instance;

        // The static instance fields may be null when those screens are not alive, so each one is
        // finished only if present.
        if (registerActivity != null) {
            registerActivity.finish();
        }
        Activity loginActivity = LoginActivity.instance;

        if (loginActivity != null) {
            loginActivity.finish();
        }

        dialog.cancel();
        Intent intent = new Intent(activity, LoginActivity.class);

        // The licence email is passed to the new login screen under the key email.
        intent.putExtra("email", activity.licenseInfo.email);
        activity.startActivity(intent);
        activity.finish();
    }
}
