/*
 * Dialog handler that abandons licence selection, whatever button was pressed, and returns to a
 * fresh login screen prefilled with the user's email.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.elrivio.appi.appismart.ChooseLicenseActivity;
import com.elrivio.appi.appismart.LoginActivity;
import com.elrivio.appi.appismart.RegisterActivity;

public final class ChooseLicenseCancelListener implements DialogInterface.OnClickListener {

    public final ChooseLicenseActivity activity;

    public ChooseLicenseCancelListener(ChooseLicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Finishes any live register and login screens first, so those older screens do not stay
        // beneath the new login started below.
        Activity registerActivity = RegisterActivity.instance;
        if (registerActivity != null) {
            registerActivity.finish();
        }
        Activity loginActivity = LoginActivity.instance;
        if (loginActivity != null) {
            loginActivity.finish();
        }
        dialog.cancel();
        // activity.user must be set; its email reaches LoginActivity under the "email" extra.
        String email = activity.user.email;
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("email", email);
        activity.startActivity(intent);
        activity.finish();
    }
}
