/*
 * Opens an RFCOMM link to the chosen device for the given service UUID and stores the socket on
 * the selection screen. On failure it closes and clears that socket, then hands the failure to the
 * UI thread, which cancels the selection.
 */
package app.listeners;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.elrivio.appi.appismart.SelectDeviceDetectedActivity;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothPairRunnable implements Runnable {
    public final SelectDeviceDetectedActivity activity;
    public final BluetoothDevice device;
    public final UUID uuid;

    public BluetoothPairRunnable(SelectDeviceDetectedActivity activity, BluetoothDevice device, UUID uuid) {
        this.activity = activity;
        this.device = device;
        this.uuid = uuid;
    }

    @Override
    public final void run() {
        try {
            // Both calls can throw IOException, and connect blocks until the link is up or has
            // failed.
            activity.bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
            activity.bluetoothSocket.connect();
        } catch (IOException e) {
            Log.e("SelectDeviceDetectedAct", "pairDevice - IOException createRfcommSocketToServiceRecord", e);
            // If socket creation itself threw, the field still holds its earlier value, and that
            // earlier socket is the one closed and cleared.
            BluetoothSocket currentSocketBt = activity.bluetoothSocket;

            if (currentSocketBt != null) {
                try {
                    currentSocketBt.close();
                } catch (IOException ex) {
                    Log.e("SelectDeviceDetectedAct", "pairDevice - currentSocketBt.close()", ex);
                }
                activity.bluetoothSocket = null;
            }
            activity.runOnUiThread(new DeviceConnectFailedRunnable(activity));
        }
    }
}
