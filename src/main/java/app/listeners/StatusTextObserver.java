/*
 * Observer that writes the on or off status string into the fast menu fragment's auto-accept
 * status text whenever the observed Boolean changes.
 */
package app.listeners;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

public final class StatusTextObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    public StatusTextObserver(final AlvaNiaDashboardActivity alvaNiaDashboardActivity) {
        this.activity = alvaNiaDashboardActivity;
    }

    @Override
    public final void onChanged(final Object o) {
        Boolean enabled = (Boolean) o;
        // With no fast menu fragment the update is dropped, so a fragment attached later shows its
        // old text until the next change.
        if (activity.fastMenuFragment != null) {
            int textId;
            if (enabled) {
                textId = R.string.status_on;
            } else {
                textId = R.string.status_off;
            }
            activity.fastMenuFragment.autoAcceptStatusText.setText(activity.getResources().getString(textId));
        }
    }
}
