/*
 * Dialog click listener that asks the login activity to open the device list activity, whichever
 * button id was pressed. This listener does not cancel the dialog itself.
 */
package app.listeners;

import android.content.DialogInterface;

import com.elrivio.appi.appismart.AlvaNiaListActivity;
import com.elrivio.appi.appismart.LoginActivity;

public final class LoginOpenListClickListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        activity.openActivity(AlvaNiaListActivity.class);
    }

    public LoginOpenListClickListener(LoginActivity activity) {
        this.activity = activity;
    }
}
