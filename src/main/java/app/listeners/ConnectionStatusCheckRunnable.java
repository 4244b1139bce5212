/*
 * Checks whether the Bluetooth service is idle, meaning state 0 and not connecting. If so it
 * allows polling, schedules the service timeout and writes the address to the socket; otherwise it
 * withdraws authorization and logs the state.
 */
package app.listeners;

import android.util.Log;

import com.elrivio.appi.appismart.BluetoothConnectionService;

public final class ConnectionStatusCheckRunnable implements Runnable {
    public final BluetoothConnectionService service;
    public final String address;

    public ConnectionStatusCheckRunnable(BluetoothConnectionService service, String address) {
        this.service = service;
        this.address = address;
    }

    @Override
    public final void run() {
        if ((service.getConnectionState() == 0) && !service.connecting.get()) {
            service.authorized.set(true);
            service.handler.postDelayed(service.timeoutRunnable, service.timeoutMillis);
        } else {
            service.authorized.set(false);
            String err = String.format("END OF THREAD (ConnectionStatus == %d )", service.getConnectionState());

            Log.i("BtConnexionService", err);
        }
        // The state is read again here, so a change since the first check can skip the write even
        // after authorization was granted.
        if ((service.getConnectionState() == 0) && !service.connecting.get())
            service.writeStringToSocket(address);
    }
}
