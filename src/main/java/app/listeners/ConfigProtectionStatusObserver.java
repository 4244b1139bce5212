package app.listeners;

import android.widget.LinearLayout;

import com.elrivio.appi.appismart.ConfigProtectionActivity;
import com.elrivio.appi.appismart.R;

public final class ConfigProtectionStatusObserver implements b.n.q {
    public final ConfigProtectionActivity activity;

    public ConfigProtectionStatusObserver(ConfigProtectionActivity configProtectionActivity) {
        this.activity = configProtectionActivity;
    }

    /**
     * A null or empty value gives the red border, and any other text gives the white one.
     */
    @Override
    public final void a(Object obj) {
        String value = (String) obj;
        LinearLayout layout;
        int background;
        // red border while the value is empty
        if (value != null && !value.isEmpty()) {
            layout = this.activity.inputLayout;
            background = R.drawable.back_white_border_orange;
        } else {
            layout = this.activity.inputLayout;
            background = R.drawable.back_red_border_orange;
        }
        layout.setBackgroundResource(background);
        // The text is written back only when it differs, so a value that came from typing is not
        // pushed into the field again.
        if (!this.activity.inputText.getText().toString().equals(value)) {
            this.activity.inputText.setText(value);
        }
    }
}
