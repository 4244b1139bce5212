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
        BluetoothConnectionService service = this.activity.bluetoothService;
        Log.i("BtConnexionService", "disconnect");
        // The casts assume the service holds a BluetoothConnectionManager whose socket is a
        // SerialSocketManager.
        BluetoothConnectionManager manager = (BluetoothConnectionManager) service.connectionManager;
        // Marked as disconnecting before the socket is closed.
        manager.disconnecting.set(true);
        SocketStream socket = manager.socket;
        // The socket is closed only when present and connected; the flags below are cleared either
        // way.
        if (socket != null && ((SerialSocketManager) socket).isConnected()) {
            ((SerialSocketManager) manager.socket).disconnect(manager);
        }
        manager.connected.set(false);
        manager.ready.set(false);
        manager.active.set(false);
    }
}
