/*
 * Runnable that tears down the headset link of the activity's connection service. It flags the
 * device info as received, closes the serial socket if that socket reports connected, and then
 * clears the headset, serial-verified and serial-connected flags. It casts the service's
 * connection manager to BluetoothConnectionManager, so run() throws ClassCastException if the
 * service holds any other implementation.
 */
package app.listeners;

import android.util.Log;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.BluetoothConnectionService;

import app.activation.BluetoothConnectionManager;
import app.activation.SerialSocketManager;
import app.bt.contract.SocketStream;

public final class BluetoothDisconnectTask implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    public BluetoothDisconnectTask(final AlvaNiaDashboardActivity alvaNiaDashboardActivity) {
        this.activity = alvaNiaDashboardActivity;
    }

    @Override
    public final void run() {
        BluetoothConnectionService service = this.activity.service;
        Log.i("BtConnexionService", "disconnect");
        BluetoothConnectionManager manager = (BluetoothConnectionManager) service.connectionManager;
        // Marked as having its device info, which ends a handshake still asking for it, before the
        // socket is closed.
        manager.deviceInfoReceived.set(true);
        SocketStream socket = manager.serialSocketManager;
        // The null check covers a manager that never opened a socket. Only a socket that is still
        // connected is asked to disconnect.
        if (socket != null && ((SerialSocketManager) socket).isConnected()) {
            ((SerialSocketManager) manager.serialSocketManager).disconnect(manager);
        }
        // These flags are cleared even when no socket was open, so the manager reads as
        // disconnected after every run.
        manager.headsetConnected.set(false);
        manager.serialVerified.set(false);
        manager.serialConnected.set(false);
    }
}
