package app.listeners;

import android.content.res.Resources;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

/**
 * Shows public or private in the status fragment's privacy text. Without a status fragment the
 * change is not shown.
 */
public final class DashboardPrivacyObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void onChanged(Object object) {
        AlvaNiaDashboardActivity activity = this.activity;
        Boolean isPublic = (Boolean) object;
        if (activity.fastMenuFragment != null) {
            DashboardFragment fragment;
            Resources resources;
            int textId;
            // True selects the public label and false the private one. A null value throws on
            // unboxing.
            if (isPublic) {
                fragment = activity.fastMenuFragment;
                resources = activity.getResources();
                textId = R.string.status_public;
            } else {
                fragment = activity.fastMenuFragment;
                resources = activity.getResources();
                textId = R.string.status_private;
            }
            String string = resources.getString(textId);
            fragment.privatePublicStatusText.setText(string);
        }
    }

    public DashboardPrivacyObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
