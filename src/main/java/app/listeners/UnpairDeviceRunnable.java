/*
 * Closes the selection screen's Bluetooth socket to drop the link; a failure to close is logged
 * and otherwise ignored.
 */
package app.listeners;

import android.util.Log;

import com.elrivio.appi.appismart.SelectDeviceDetectedActivity;

import java.io.IOException;

public final class UnpairDeviceRunnable implements Runnable {
    public final SelectDeviceDetectedActivity activity;

    public UnpairDeviceRunnable(SelectDeviceDetectedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            // The socket field is not cleared after closing, so it keeps pointing at the closed
            // socket.
            activity.bluetoothSocket.close();
        } catch (IOException e) {
            Log.e("SelectDeviceDetectedAct", "unpairDevice - currentSocketBt.close()", e);
        }
    }
}
