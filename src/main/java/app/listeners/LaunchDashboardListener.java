/*
 * Dialog click listener that opens AlvaNiaDashboardActivity from the config protection screen. It
 * puts the given list under the func_to_activate extra and hands the intent to the activity's
 * goToNextActivity.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.ConfigProtectionActivity;

import java.util.ArrayList;

public class LaunchDashboardListener implements DialogInterface.OnClickListener {
    public final ConfigProtectionActivity activity;
    public final ArrayList functions;

    public LaunchDashboardListener(final ConfigProtectionActivity activity, final ArrayList functions) {
        this.activity = activity;
        this.functions = functions;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        final Intent intent = new Intent(this.activity, AlvaNiaDashboardActivity.class);
        // ArrayList matches the Serializable overload of putExtra, so the receiver must read this
        // extra back as a serializable value.
        intent.putExtra("func_to_activate", this.functions);
        this.activity.goToNextActivity(intent);
    }
}
