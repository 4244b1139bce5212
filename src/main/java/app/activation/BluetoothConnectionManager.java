package app.activation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.util.Log;

import com.elrivio.appi.appismart.BluetoothConnectionService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.alvania.bt.model.RadioDevice;
import app.bt.contract.ConnectionSession;
import app.bt.contract.SocketStream;

 /**
  * Holds the state of one link to an APPI device over the headset profile and a serial socket. The
  * flags are written from the socket and profile callbacks and read by getConnectionStatus.
  */
 public class BluetoothConnectionManager implements BluetoothProfile.ServiceListener, CallEventListener, ConnectionSession {

    public BluetoothHeadset mBluetoothHeadset;

    public BluetoothAdapter bluetoothAdapter;

    public Thread timeoutThread;

    /**
     * serial socket
     */
    public SocketStream serialSocketManager;

    /**
     * Flag that indicates if the connection attempt ran out of time (set by
     * ConnexionTimeoutWaiter).
     */
    public AtomicBoolean timeoutReached = new AtomicBoolean(false);

    /**
     * true if connexion process stopped because of error
     */
    public AtomicBoolean failed=new AtomicBoolean(false);

    /**
     * Flag that indicates if headsetConnected between APPI and bluetooth chip is succeeded.
     */
    public AtomicBoolean headsetConnected = new AtomicBoolean(false);

    /**
     * Flag that indicates if serialConnected between bluetooth chip and APPI is succeeded.
     */
    public AtomicBoolean serialConnected = new AtomicBoolean(false);

    /**
     * Flag that indicates whether the device answered the APC01/APC02 handshake on the serial link.
     */
    public AtomicBoolean serialVerified=new AtomicBoolean(false);


    public AtomicBoolean connectPending = new AtomicBoolean(false);


    public AtomicBoolean serialNumberReceived = new AtomicBoolean(false);

    public AtomicBoolean deviceInfoReceived=new AtomicBoolean(false);

    /**
     * last updated device info
     */
    public AtomicReference<RadioDevice> device = new AtomicReference<>(null);

    public AtomicBoolean timeoutThreadRunning = new AtomicBoolean(false);

    public AtomicBoolean connectionThreadRunning = new AtomicBoolean(false);

    public AtomicBoolean brokenPipe = new AtomicBoolean(false);

    /**
     * When set, it must be a BluetoothConnectionService, since every use casts it.
     */
    public ConnectionCallback callback;

    @Override
    public void onConnectPending() {
        Log.i("BtConnectionManager","onSerialConnectPending");
        // Stays set until onConnected or a failure clears it.
        connectPending.set(true);
    }

    @Override
    public void onConnected() {
        Log.i("BtConnectionManager","onSerialConnect");
        connectPending.set(false);
        serialConnected.set(true);
    }

    @Override
    public void onConnectError(Exception e) {
        Log.i("BtConnectionManager","onSerialConnectError");
        connectPending.set(false);
        // failed is not reset anywhere in this class.
        failed.set(true);
        if (callback != null) {
            ((BluetoothConnectionService) callback).broadcastException(e);
        }
    }

    @Override
    public void onSerialIoError(IOException e) {
        Log.i("BtConnectionManager","onSerialIoError");
        connectPending.set(false);
        failed.set(true);
        if (callback != null) {
            ((BluetoothConnectionService) callback).broadcastException(e);
        }
    }

    @Override
    public void onSerialRead(String data) {
        Log.i("BtConnectionManager","onSerialRead");
        // Every received string is broadcast as SERIAL_READ, whether or not the connection thread
        // runs.
        if (callback != null) {
            BluetoothConnectionService service = (BluetoothConnectionService) callback;
            Bundle bundle = new Bundle();
            bundle.putString("serial_data", data);
            service.sendLocalBroadcast("com.elrivio.appi.appismart.SERIAL_READ", bundle);
        }
        // Parsing only happens while the connection thread runs. In that case any message, even an
        // empty one, clears connectPending.
        if (connectionThreadRunning.get()) {
            connectPending.set(false);
            if (data.length() > 0) {
                NamedValues message = ApcCommands.parseMessage(data);
                Log.i("BtConnectionManager","message.typeMessage = "+message.name);
                Log.i("BtConnectionManager","message.values "+((message.values == null)
                        ? "null"
                        : Arrays.toString(message.values)));
                Thread thread;
                // APC01 goes to StatusUpdateTask and APC02 to DeviceInfoUpdater, each on its own
                // new thread; any other name is ignored. message.name must be non-null, and for
                // APC02 so must values.
                if (message.name.equals("APC01")) {
                    thread = new Thread(new StatusUpdateTask(this,message));
                }
                else if(message.name.equals("APC02")) {
                    Log.i("BtConnectionManager","TYPE_COMMAND_INFOS values :");
                    for (int i = 0; i < message.values.length; i++) {
                        Log.i("BtConnectionManager","value["+i+"] "+message.values[i]);
                    }
                    thread = new Thread(new DeviceInfoUpdater(this,message));
                }
                else {
                    return;
                }
                thread.start();
            }
        }
    }

    @Override
    public void onListeningStarted() {
        Log.i("BtConnectionManager","onListeningStart");
    }

    @Override
    public void onListeningStopped() {
        Log.i("BtConnectionManager","onListeningStop");
    }
    /**
     * Checks the connection status.
     *
     * @return 0 when headset and serial link are connected and the handshake is done,
     * 3 without the headset connection between APPI and bluetooth chip,
     * 1 without the serial connection between bluetooth chip and APPI,
     * 2 before the handshake is done, 4 once the timeout is reached, 5 otherwise
     */
    public int getConnectionStatus() {
        // Checks run headset, then serial, then handshake, so the first missing link decides the
        // code.
        // No headset gives 3 even if serial is also down.
        if(headsetConnected.get() && serialConnected.get() && serialVerified.get()) {
            return 0;
        }
        if(!headsetConnected.get()) {
            return 3;
        }
        if(!serialConnected.get()) {
            return 1;
        }
        if(!serialVerified.get()) {
            return 2;
        }
        if(timeoutReached.get()) {
            return 4;
        }
        return 5;
    }

    public BluetoothConnectionManager() {
        Log.i("BtConnectionManager","init BluetoothConnectionManager");
        serialSocketManager = new SerialSocketManager();
        // getDefaultAdapter() returns null on a device without Bluetooth.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void sendMessage(String msg) throws IOException {
        // Writes only when the status is 0 and the socket reports connected. Otherwise the state
        // is broadcast as an error and the call returns without throwing.
        if (getConnectionStatus() != 0 || serialSocketManager == null || !((SerialSocketManager)serialSocketManager).isConnected()) {
            if (callback != null) {
                ((BluetoothConnectionService) callback).broadcastError(String.format(
                        Locale.ROOT,"getCurrentConnexionStatus() == %d serialSocketManager connected ? = %s"
                        ,getConnectionStatus(),
                        (serialSocketManager == null)?"null":((SerialSocketManager)serialSocketManager).isConnected()));
            }
            return;
        }
        serialSocketManager.writeString(msg);
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // Only the pending flag is cleared; headsetConnected and serialVerified keep their values.
        Log.i("BtConnectionManager","onServiceDisconnected - HFP NOT Recognized");
        connectPending.set(false);
    }

    /**
     * Connects the headset profile to the APPI device unless it is already connected.
     *
     * @param profile
     *            profile id
     * @param proxy
     *            BluetoothProfile proxy object.
     */
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        Log.i("BtConnectionManager","onServiceConnected - profile recognized = "+profile);
        // Other profiles are only logged.
        if (profile == BluetoothProfile.HEADSET) {
            Log.i("BtConnectionManager","onServiceConnected - profile HEADSET (HPF recognized)");
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            // device must already hold a RadioDevice with an address before the headset proxy
            // connects.
            BluetoothDevice d = bluetoothAdapter.getRemoteDevice(device.get().address);
            // If already connected, headsetConnected is set at once; otherwise HeadsetConnectTask
            // tries on a new thread.
            if (mBluetoothHeadset.getConnectionState(d) == BluetoothProfile.STATE_CONNECTED) {
                Log.i("BtConnectionManager","onServiceConnected - already connected");
                headsetConnected.set(true);
            } else {
                Log.i("BtConnectionManager","onServiceConnected - attempt connectection");
                new Thread(new HeadsetConnectTask(this,proxy,d)).start();
            }
        }
    }

    public interface ConnectionCallback {
    }
}
