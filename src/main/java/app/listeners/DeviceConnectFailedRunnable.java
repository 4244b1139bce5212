package app.listeners;

import android.app.Activity;

import com.elrivio.appi.appismart.SelectDeviceDetectedActivity;

public final class DeviceConnectFailedRunnable implements Runnable {
    public final SelectDeviceDetectedActivity activity;

    public DeviceConnectFailedRunnable(SelectDeviceDetectedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        int resultCanceled = SelectDeviceDetectedActivity.resultCanceled;

        // Result code 0 equals Activity.RESULT_CANCELED, so the caller sees a cancelled selection.
        activity.setResult(0);
        activity.finish();
    }
}
