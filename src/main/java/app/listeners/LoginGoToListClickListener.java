/*
 * Dialog button handler that moves from the login screen to the device list through the login
 * screen's openActivity helper, ignoring which button fired.
 */
package app.listeners;

import android.content.DialogInterface;

import com.elrivio.appi.appismart.AlvaNiaListActivity;
import com.elrivio.appi.appismart.LoginActivity;

public final class LoginGoToListClickListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;

    public LoginGoToListClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.openActivity(AlvaNiaListActivity.class);
    }
}
