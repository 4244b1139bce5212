/*
 * Logs the user out from a dialog button: the stored user keeps its record but loses its email,
 * then the login screen replaces the list screen.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import com.elrivio.appi.appismart.AlvaNiaListActivity;
import com.elrivio.appi.appismart.LoginActivity;

import app.alvania.bt.model.User;
import app.activation.SharedPrefsManager;

public final class AlvaNiaLogoutClickListener implements DialogInterface.OnClickListener {
    public final AlvaNiaListActivity activity;

    public AlvaNiaLogoutClickListener(AlvaNiaListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPrefsManager sharedPrefsManager = new SharedPrefsManager(activity);
        User user = sharedPrefsManager.loadUser();

        // With no stored user nothing is saved, but the switch to the login screen still happens.
        if (user != null) {
            user.email = "";
            sharedPrefsManager.saveUser(user);
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
        // Finishing the list screen keeps it from being returned to with Back.
        activity.finish();
    }
}
