package app.activation;

import com.elrivio.appi.appismart.BluetoothConnectionService;

/**
 * Reports an "alvaNiaBt is null" error to the service. Does nothing without a callback, and the
 * callback must be a BluetoothConnectionService.
 */
public final class ErrorTask implements Runnable {
    public final BluetoothConnectionManager manager;

    public ErrorTask(BluetoothConnectionManager bluetoothConnectionManager) {
        this.manager = bluetoothConnectionManager;
    }

    @Override
    public final void run() {
        BluetoothConnectionManager.ConnectionCallback callback = this.manager.callback;
        if (callback != null) {
            // The exception is created only to be broadcast and is never thrown.
            ((BluetoothConnectionService) callback).broadcastException(new NullPointerException("alvaNiaBt is null"));
        }
    }
}
