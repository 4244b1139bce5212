package app.listeners;

import androidx.lifecycle.Observer;
import android.content.res.Resources;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

public final class StatusTextObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    public StatusTextObserver(final AlvaNiaDashboardActivity alvaNiaDashboardActivity) {
        this.activity = alvaNiaDashboardActivity;
    }

    @Override
    public final void onChanged(final Object o) {
        AlvaNiaDashboardActivity activity = this.activity;
        Boolean enabled = (Boolean) o;
        // The panel may not exist yet, and updates that arrive while it is null are dropped.
        if (activity.fastMenuFragment != null) {
            DashboardFragment panel;
            Resources resources;
            int textId;
            // True shows status_on and false shows status_off; a null value throws on unboxing.
            if (enabled) {
                panel = activity.fastMenuFragment;
                resources = activity.getResources();
                textId = R.string.status_on;
            } else {
                panel = activity.fastMenuFragment;
                resources = activity.getResources();
                textId = R.string.status_off;
            }
            String string = resources.getString(textId);
            panel.autoAcceptStatusText.setText(string);
        }
    }
}
