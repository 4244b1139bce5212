/*
 * Runs one connect-and-verify attempt for a radio device on its own thread, steering a
 * BluetoothConnectionManager through its shared atomic flags. Each pass resets the flags and
 * requests a headset profile proxy, then waits for the headset link. Next it makes sure an RFCOMM
 * serial socket is open to the device's address, and finally resends APC01 and APC02 until both
 * replies are recorded. The waits poll flags such as headsetConnected, serialConnected,
 * serialNumberReceived and deviceInfoReceived in 100 ms sleeps; those flags are set outside this
 * loop, with the manager passed in as proxy and socket listener. A pass that ended on a broken
 * pipe starts over; otherwise the thread broadcasts the manager's status code and returns.
 */
package app.activation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.alvania.bt.model.RadioDevice;
import com.elrivio.appi.appismart.BluetoothConnectionService;

import java.io.IOException;
import java.util.concurrent.Executors;

public final class ConnectionThread implements Runnable {
    public final BluetoothConnectionManager manager;
    public final RadioDevice device;
    public final Context context;

    public ConnectionThread(BluetoothConnectionManager manager, RadioDevice device, Context context) {
        this.manager = manager;
        this.device = device;
        this.context = context;
    }

    @Override
    public final void run() {
        // Used only for the elapsed time logged when the status is 0.
        long startTime = System.currentTimeMillis();
        // While connectionThreadRunning is true, ConnexionTimeoutWaiter keeps counting. It is
        // cleared just before the result is broadcast.
        manager.connectionThreadRunning.set(true);
        Log.i("BtConnectionManager", "start connectionThread");
        // The address of this device is the serial target on every pass, and the same object goes
        // out in the success broadcast after the device-info reply has filled in its fields.
        manager.device.set(device);
        // Repeats only when a pass ended on a broken pipe with neither timeout nor failure
        // flagged; every other pass returns at the bottom.
        while (true) {
            // Reset at the start of each pass so a retry after a broken pipe does not reuse the
            // earlier pass's results; timeoutReached is not reset here.
            manager.headsetConnected.set(false);
            manager.serialConnected.set(false);
            manager.serialVerified.set(false);
            manager.failed.set(false);

            Log.i("BtConnectionManager", "reinitHfpConnection");
            // The proxy result arrives asynchronously through manager. This waits until the
            // headset is connected, the timeout sets timeoutReached, or failed is set.
            manager.bluetoothAdapter.getProfileProxy(context, manager, BluetoothProfile.HEADSET);
            while(!manager.headsetConnected.get() && !manager.timeoutReached.get() && !manager.failed.get()){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt marks the attempt failed. That ends this wait, and every later
                    // loop in the pass also checks failed, so those loops end at once too.
                    manager.failed.set(true);
                    if(manager.callback != null) {
                        ((BluetoothConnectionService)manager.callback).broadcastException(e);
                    }
                }
            }
            Log.i("BtConnectionManager", "End of reinitHfpConnection - hfpConnected.get()="+manager.headsetConnected.get()+" timeoutReached.get()="+manager.timeoutReached.get()+" connexionProcessReached.get()="+manager.failed.get());

            Log.i("BtConnectionManager", "reinitRfcommConnection");
            // Waits while an earlier socket attempt is still marked pending. Interrupts here are
            // only printed and do not end the wait.
            while(manager.connectPending.get() && !manager.timeoutReached.get() && !manager.failed.get()){
                Log.i("BtConnectionManager", "reinitRfcommConnection - wait pending");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i("BtConnectionManager", "reinitRfcommConnection - serialSocketManager.connectedBtAddress() == "+ (((SerialSocketManager)manager.serialSocketManager).connectedBtAddress() == null ? "null" :((SerialSocketManager)manager.serialSocketManager).connectedBtAddress()));

            // A new socket manager is built unless the current socket is connected to exactly this
            // device's address. For example, a socket still open to another radio, or no socket at
            // all, leads to a new one.
            if(((SerialSocketManager)manager.serialSocketManager).connectedBtAddress() == null || !((SerialSocketManager)manager.serialSocketManager).connectedBtAddress().equals(manager.device.get().address)){
                Log.i("BtConnectionManager", "reinitRfcommConnection - serialSocketManager.isConnected()?"+((SerialSocketManager)manager.serialSocketManager).isConnected());
                SerialSocketManager newSocketManager = new SerialSocketManager();
                manager.serialSocketManager = newSocketManager;

                Exception exceptionRaised = null;
                boolean stopLoop = false;

                if(!newSocketManager.isConnected()){
                    manager.serialConnected.set(false);
                    BluetoothDevice remoteDevice = manager.bluetoothAdapter.getRemoteDevice(manager.device.get().address);

                    try {
                        Log.i("SerialSocketManager", "connect");
                        if (newSocketManager.isConnected()) {
                            throw new IOException("already connected");
                        }
                        // The manager must be a listener before the task starts, because run()
                        // notifies listeners right after connect() returns or throws.
                        newSocketManager.listeners.add(manager);
                        newSocketManager.remoteDevice = remoteDevice;
                        // The socket manager's run() does the blocking connect and then stays in
                        // its read loop on this executor thread, so this thread only polls
                        // serialConnected.
                        Executors.newSingleThreadExecutor().submit(newSocketManager);
                    } catch (IOException e) {
                        manager.failed.set(true);
                        exceptionRaised = e;
                    }
                } else {
                    manager.serialConnected.set(true);
                }

                // Ends on serialConnected, timeout or failure. A pending exception is broadcast
                // first; after an interrupt with a callback present, stopLoop stays false for one
                // more round so the exception goes out, and the failed flag set by the interrupt
                // then stops the loop.
                while (!stopLoop) {
                    if (exceptionRaised != null) {
                        if(manager.callback != null) {
                            ((BluetoothConnectionService)manager.callback).broadcastException(exceptionRaised);
                        }
                        exceptionRaised = null;
                    }
                    if (manager.serialConnected.get() || manager.timeoutReached.get() || manager.failed.get()) {
                        stopLoop = true;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            manager.failed.set(true);
                            if(manager.callback != null) {
                                exceptionRaised = e;
                                stopLoop = false;
                            }
                            else
                                stopLoop = true;
                        }
                    }
                }

                Log.i("BtConnectionManager", "End of reinitRfcommConnexion");
            }
            else{
                Log.i("BtConnectionManager", "reinitRfcommConnection - already connected");
                manager.serialConnected.set(true);
            }

            Log.i("BtConnectionManager", "verifySerialConnection");
            // Handshake flags reset on every pass. brokenPipe is set only by a broken pipe below.
            manager.brokenPipe.set(false);
            manager.serialNumberReceived.set(false);
            manager.deviceInfoReceived.set(false);
            // Timestamps of the last APC01 and APC02 sends; 0 means not sent yet, so the first
            // round sends at once.
            long time = 0;
            long time2 = 0;
            // Ends once the handshake is done (serialVerified), on timeout or failure, or through the
            // break after a broken pipe.
            while (!manager.serialVerified.get() && !manager.timeoutReached.get() && !manager.failed.get()) {
                // APC01 is resent every 2 s until serialNumberReceived is set, then APC02 until
                // deviceInfoReceived is set
                if (!manager.serialNumberReceived.get()) {
                    // For example, APC01 sent at T is resent on the first 100 ms tick after
                    // T+2000, so about every 2.1 s.
                    if (time == 0 || System.currentTimeMillis() - time > 2000) {
                        try {
                            // The reply is handled outside this loop, which only watches
                            // serialNumberReceived.
                            manager.serialSocketManager.writeString(ApcCommands.buildCommand("APC01"));
                            time = System.currentTimeMillis();
                        } catch (IOException ex) {
                            Log.e("BtConnectionManager", "verifySerialConnection - IOException", ex);
                            // A failed write waits the same 2 s before the next attempt.
                            time = System.currentTimeMillis();
                            if (manager.callback != null) {
                                ((BluetoothConnectionService)manager.callback).broadcastException(ex);
                            }
                            // A broken pipe means the link is lost: drop it and restart the connection
                            if (ex.getMessage() != null && ex.getMessage().contains("Broken pipe")) {
                                ((SerialSocketManager) manager.serialSocketManager).disconnect(manager);
                                manager.brokenPipe.set(true);
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                } else if (!manager.deviceInfoReceived.get()) {
                    if (time2 == 0 || System.currentTimeMillis() - time2 > 2000) {
                        try {
                            // Write errors for APC02 are only logged, so the request is retried
                            // every 2 s until the reply, a timeout or a failure.
                            manager.serialSocketManager.writeString(ApcCommands.frame(NamedValues.create("APC02", null)));
                            time2 = System.currentTimeMillis();
                        } catch (IOException ex) {
                            Log.e("BtConnectionManager", "verifySerialConnection - IOException", ex);
                        }
                    }
                } else {
                    // Setting failed as well lets the timeout waiter's loop, which checks failed,
                    // stop early.
                    manager.serialVerified.set(true);
                    manager.failed.set(true);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Log.e("BtConnectionManager", "verifySerialConnection - Thread.sleep(100);", ex);
                }
            }
            // Broadcasts and returns unless the pass ended on a broken pipe with both
            // timeoutReached and failed false; for example, brokenPipe true with timeoutReached
            // true still returns.
            if ((!manager.brokenPipe.get() || manager.timeoutReached.get() || manager.failed.get())) {
                manager.connectionThreadRunning.set(false);
                if (manager.callback != null) {
                    // Only status 0 attaches the device; every other code goes out under the same
                    // action with a null device.
                    int statusCode = manager.getConnectionStatus();
                    if (statusCode == 0) {
                        Log.i("BtConnectionManager", "connectDeviceAndGetInfoAsync - connection resolve in " + (System.currentTimeMillis() - startTime) + "ms");
                        Bundle bundle = new Bundle();
                        bundle.putInt("result_code", statusCode);
                        bundle.putParcelable("appi_com_bt", manager.device.get());
                        ((BluetoothConnectionService)manager.callback).sendLocalBroadcast("com.elrivio.appi.appismart.CONNEXION_REACHED", bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt("result_code", statusCode);
                        bundle.putParcelable("appi_com_bt", null);
                        ((BluetoothConnectionService)manager.callback).sendLocalBroadcast("com.elrivio.appi.appismart.CONNEXION_REACHED", bundle);
                    }
                }
                return;
            }
        }
    }
}
