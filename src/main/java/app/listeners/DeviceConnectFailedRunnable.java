/*
 * Ends the device selection screen after a failed connection; the pairing runnable posts it to the
 * UI thread.
 */
package app.listeners;

import com.elrivio.appi.appismart.SelectDeviceDetectedActivity;

public final class DeviceConnectFailedRunnable implements Runnable {
    public final SelectDeviceDetectedActivity activity;

    public DeviceConnectFailedRunnable(SelectDeviceDetectedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The caller sees a cancelled selection.
        activity.setResult(SelectDeviceDetectedActivity.resultCanceled);
        activity.finish();
    }
}
