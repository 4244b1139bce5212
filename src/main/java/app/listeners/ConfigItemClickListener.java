/*
 * Copies the text of a tapped list row into the protection screen's phone number input.
 */
package app.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elrivio.appi.appismart.ConfigProtectionActivity;

/**
 * Item click listener
 */
public final class ConfigItemClickListener implements AdapterView.OnItemClickListener {

    public final ConfigProtectionActivity activity;

    public ConfigItemClickListener(ConfigProtectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View item, int position, long id) {
        // Each row view must itself be a TextView, or the cast throws.
        activity.phoneNumberInput.setNumber(((TextView) item).getText().toString());
    }
}
