/*
 * Writes the public or private status string into the fast menu fragment's status text when the
 * observed public flag changes. While fastMenuFragment is null nothing is written, so the value
 * only reaches the text when the fragment exists at that moment.
 */
package app.listeners;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

public final class DashboardPrivacyObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void onChanged(Object object) {
        Boolean isPublic = (Boolean) object;
        if (activity.fastMenuFragment != null) {
            int textId;
            if (isPublic) {
                textId = R.string.status_public;
            } else {
                textId = R.string.status_private;
            }
            activity.fastMenuFragment.privatePublicStatusText.setText(activity.getResources().getString(textId));
        }
    }

    public DashboardPrivacyObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
