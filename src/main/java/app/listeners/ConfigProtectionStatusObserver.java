/*
 * Mirrors the group-name value into the configuration screen. The name layout gets the white
 * background when the value has text, and the red one when it is null or empty. The edit field is
 * rewritten only when its text differs.
 */
package app.listeners;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.ConfigProtectionActivity;
import com.elrivio.appi.appismart.R;

public final class ConfigProtectionStatusObserver implements Observer {
    public final ConfigProtectionActivity activity;

    public ConfigProtectionStatusObserver(ConfigProtectionActivity configProtectionActivity) {
        this.activity = configProtectionActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        String value = (String) obj;
        int background;
        // red border while the value is empty
        if (value != null && !value.isEmpty()) {
            background = R.drawable.back_white_border_orange;
        } else {
            background = R.drawable.back_red_border_orange;
        }
        this.activity.groupNameLayout.setBackgroundResource(background);
        // Text that already matches is left alone; for a null value equals is false, so
        // setText(null) runs.
        if (!this.activity.groupNameEdit.getText().toString().equals(value)) {
            this.activity.groupNameEdit.setText(value);
        }
    }
}
