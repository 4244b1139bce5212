/*
 * Dialog handler that redirects to a new login screen with the chosen user's email, closing any
 * open register, login and licence-choice screens.
 */
package app.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.elrivio.appi.appismart.ChooseLicenseActivity;
import com.elrivio.appi.appismart.LoginActivity;
import com.elrivio.appi.appismart.RegisterActivity;

public final class ChooseLicenseRedirectListener implements DialogInterface.OnClickListener {

    public final ChooseLicenseActivity activity;

    public ChooseLicenseRedirectListener(ChooseLicenseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The static instances are null when those screens are not alive, so each finish call is
        // guarded.
        Activity registerActivity = RegisterActivity.instance;
        if (registerActivity != null) {
            registerActivity.finish();
        }
        Activity loginActivity = LoginActivity.instance;
        if (loginActivity != null) {
            loginActivity.finish();
        }
        dialog.cancel();
        // activity.user must be non-null; the new LoginActivity reads the address from the "email"
        // extra.
        String email = activity.user.email;
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("email", email);
        activity.startActivity(intent);
        activity.finish();

    }
}
