/*
 * When run, reads the manager's callback and sends the TIMEOUT_REACHED local broadcast with no
 * extras. It does nothing while the callback is null, and the callback must be a
 * BluetoothConnectionService or the cast throws.
 */
package app.activation;

import com.elrivio.appi.appismart.BluetoothConnectionService;

public final class TimeoutTask implements Runnable {
    public final BluetoothConnectionManager manager;

    public TimeoutTask(BluetoothConnectionManager bluetoothConnectionManager) {
        this.manager = bluetoothConnectionManager;
    }

    @Override
    public final void run() {
        BluetoothConnectionManager.ConnectionCallback callback = this.manager.callback;
        if (callback != null) {
            ((BluetoothConnectionService) callback).sendLocalBroadcast("com.elrivio.appi.appismart.TIMEOUT_REACHED", null);
        }
    }
}
