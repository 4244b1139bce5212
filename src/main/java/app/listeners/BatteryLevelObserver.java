/*
 * Maps a battery level from LiveData to the dashboard's battery icon.
 */
package app.listeners;

import android.widget.ImageView;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

public final class BatteryLevelObserver implements Observer {

    public final AlvaNiaDashboardActivity activity;

    public BatteryLevelObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        Integer rate = (Integer) obj;
        int level = rate;
        // 0 shows the empty icon, 1 to 4 show the matching level icon, and 5 shows the charging
        // icon; for example, 3 selects ic_battery_level_3. Any other value leaves the current
        // image, and a null value throws on unboxing at the line above.
        if (level != 0) {
            if (level == 1) {
                activity.batteryImg.setImageResource(R.drawable.ic_battery_level_1);
            } else if (level == 2) {
                activity.batteryImg.setImageResource(R.drawable.ic_battery_level_2);
            } else if (level == 3) {
                activity.batteryImg.setImageResource(R.drawable.ic_battery_level_3);
            } else if (level == 4) {
                activity.batteryImg.setImageResource(R.drawable.ic_battery_level_4);
            } else if (level == 5) {
                activity.batteryImg.setImageResource(R.drawable.ic_battery_charging);
            }
        } else {
            activity.batteryImg.setImageResource(R.drawable.ic_battery_level_0);
        }
    }
}
