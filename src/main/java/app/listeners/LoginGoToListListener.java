/*
 * Behaves the same as LoginGoToListClickListener: any button press opens the device list screen
 * through the login screen's openActivity helper.
 */
package app.listeners;

import android.content.DialogInterface;

import com.elrivio.appi.appismart.AlvaNiaListActivity;
import com.elrivio.appi.appismart.LoginActivity;

public final class LoginGoToListListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;

    public LoginGoToListListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.openActivity(AlvaNiaListActivity.class);
    }
}
