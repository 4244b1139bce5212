/*
 * Asks the headset profile to connect to one device, then polls the manager's headset state every
 * 100 ms. Polling stops when the device reports connected or the manager's timeout flag is set.
 * The connect request is sent again whenever the device has stayed disconnected for more than 4
 * seconds. The outcome is reported only through the manager's shared flags: headsetConnected on
 * success, or failed on any exception, which is also handed to the manager's callback.
 */
package app.activation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.elrivio.appi.appismart.BluetoothConnectionService;

import java.lang.reflect.Method;

public final class HeadsetConnectTask implements Runnable {
    public final BluetoothConnectionManager manager;
    public final BluetoothProfile profile;
    public final BluetoothDevice device;

    public HeadsetConnectTask(BluetoothConnectionManager manager, BluetoothProfile profile, BluetoothDevice device) {
        this.manager = manager;
        this.profile = profile;
        this.device = device;
    }

    @Override
    public final void run() {
        try {
            // BluetoothHeadset.connect is not public API, so it is called by reflection
            Method connectMethod = BluetoothHeadset.class.getDeclaredMethod("connect", BluetoothDevice.class);
            // The connect call goes to the given profile, while polling reads
            // manager.mBluetoothHeadset.
            connectMethod.invoke(profile, device);
            // Time of the last connect request or the last CONNECTING report, from which the
            // 4-second retry window is measured.
            long lastAttempt = System.currentTimeMillis();
            // poll the state until connected or stopped; retry after 4 s without progress
            while (!manager.timeoutReached.get() && !manager.headsetConnected.get()) {
                int connectionState = manager.mBluetoothHeadset.getConnectionState(device);
                if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                    if (connectionState != BluetoothProfile.STATE_CONNECTING) {
                        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                            manager.headsetConnected.set(true);
                        }
                    } else {
                        // A device that is still CONNECTING restarts the timer, so only time spent
                        // fully disconnected counts. For example, a device disconnected for 4.1 s
                        // since the last stamp gets a new connect call.
                        lastAttempt = System.currentTimeMillis();
                    }
                } else if (System.currentTimeMillis() - lastAttempt > 4000L) {
                    connectMethod.invoke(profile, device);
                    lastAttempt = System.currentTimeMillis();
                }
                // An interrupt during this sleep throws InterruptedException, which the catch
                // below turns into the failed flag.
                Thread.sleep(100L);
            }
        } catch (Exception e) {
            // Reflection failures, such as a missing connect method or an invocation error, also
            // end up here.
            manager.failed.set(true);
            BluetoothConnectionManager.ConnectionCallback listener = manager.callback;
            // The callback is cast to BluetoothConnectionService, so a callback of another type
            // would throw ClassCastException out of run.
            if (listener != null) {
                ((BluetoothConnectionService) listener).broadcastException(e);
            }
        }
    }
}
