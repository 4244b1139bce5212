/*
 * Handles push-to-talk presses from the observed pressed flag, but only while duplex is disabled
 * in the view model; in duplex mode the value is ignored. A press vibrates and sends APC17 with
 * value 1. A release sends APC17 with value 0. Both update the PTT button image.
 */
package app.listeners;

import android.content.Context;
import android.os.Vibrator;
import android.widget.ImageButton;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

import app.activation.ApcCommands;
import app.activation.DemoConfig;

public final class DashboardPttObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void onChanged(Object object) {
        Boolean pressed = (Boolean) object;
        if (!activity.viewModel.getDuplexEnabled().getValue()) {
            ImageButton pttButton;
            int imageId;
            if (pressed) {
                // Vibration happens only on a press. A release changes the command and the image
                // without it.
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(100L);
                vibrator.vibrate(100L);
                // No command is sent in the demo, but the button image still changes.
                if (!activity.btAddress.equals(DemoConfig.ADDRESS)) {
                    activity.sendBtCommand(ApcCommands.buildCommandWithValue("APC17", "1"));
                }
                pttButton = activity.pttButton;
                imageId = R.drawable.back_btn_ptt_enabled;
            } else {
                // A release also skips its command when the activity's address equals the demo
                // address.
                if (!activity.btAddress.equals(DemoConfig.ADDRESS)) {
                    activity.sendBtCommand(ApcCommands.buildCommandWithValue("APC17", "0"));
                }
                pttButton = activity.pttButton;
                imageId = R.drawable.back_btn_ptt_disabled;
            }
            pttButton.setImageResource(imageId);
        }
    }

    public DashboardPttObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
