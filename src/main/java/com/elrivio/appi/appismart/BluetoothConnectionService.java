/*
 * Bound service that owns one BluetoothConnectionManager and sends connection outcomes to the app
 * as local broadcasts. Clients bind, take the service from LocalBinder and call connect, which
 * starts a ConnectionThread and a ConnexionTimeoutWaiter against the shared manager; the manager's
 * running flags make a second call while either thread runs only broadcast an error.
 * writeStringToSocket sends through the manager and turns a write IOException into an offline log
 * entry and a connection-lost broadcast. onCreate must run before these calls, since it creates
 * the logger and the manager and registers this service as the manager's callback.
 */
package com.elrivio.appi.appismart;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.activation.BluetoothConnectionManager;
import app.activation.ConnectionThread;
import app.activation.ConnexionTimeoutWaiter;
import app.activation.LocalLogFile;
import app.activation.LogAndTraceManager;
import app.activation.SerialSocketManager;
import app.activation.SharedPrefsManager;
import app.bt.contract.ConnectionController;
import app.bt.contract.ConnectionSession;
import app.bt.contract.SocketStream;

import app.alvania.bt.model.RadioDevice;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothConnectionService extends Service implements BluetoothConnectionManager.ConnectionCallback {

    public ConnectionController connectionController;

    /**
     * Every method here casts this to BluetoothConnectionManager, so it must hold one.
     */
    public ConnectionSession connectionManager;

    /**
     * The same binder is handed to every client by onBind.
     */
    public final IBinder binder = new LocalBinder();
    public int timeoutMillis = 3*1000; // = 3s
    public Handler handler ;
    public Runnable timeoutRunnable = null;
    public AtomicBoolean authorized = new AtomicBoolean(false);
    public AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * Binding clients receive this object, which hands them the service.
     */
    public class LocalBinder extends Binder {
        /**
         * A bound client reads this field to call the service directly, which works because the
         * binder is used within the same process.
         */
        public final BluetoothConnectionService service = BluetoothConnectionService.this;
    }

    /**
     * Does nothing until the manager has created its serial socket. Requires onCreate to have set
     * connectionManager.
     */
    public void setAuthorized(boolean isAuthorized) {
        // The socket field is typed as SocketStream and cast to SerialSocketManager, so the
        // manager must hold that implementation once created.
        SocketStream socketStream = ((BluetoothConnectionManager)connectionManager).serialSocketManager;
        if (socketStream != null) {
            SerialSocketManager serialSocketManager = (SerialSocketManager) socketStream;
            Log.i("SerialSocketManager", "authorizedListening - isAuthorized = " + isAuthorized);
            serialSocketManager.listening.set(isAuthorized);
        }
    }

    /**
     * Delivers the intent only to receivers registered locally for its action.
     */
    public final void sendLocalBroadcast(String action, Bundle data) {
        Intent localIntent = new Intent(action);
        // A null bundle sends the action with no extras.
        if (data != null){
            localIntent.putExtras(data);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * Starts one connection attempt unless the manager reports a connection or timeout thread
     * already running, in which case it only broadcasts an error describing both threads' state;
     * waitMillis goes to the timeout waiter.
     */
    public void connect(RadioDevice radioDevice, int waitMillis) {

        BluetoothConnectionManager btConnection = ((BluetoothConnectionManager) connectionManager);

        if (btConnection.timeoutThreadRunning.get() || btConnection.connectionThreadRunning.get()) {
            if (btConnection.callback != null)
                ((BluetoothConnectionService) btConnection.callback).broadcastError("Multiple Async connexion Unauthorized" +
                        " - timeoutThreadOnExec.get() : " + btConnection.timeoutThreadRunning.get() +
                        " connectionThreadOnExec.get() : " + btConnection.connectionThreadRunning.get() +
                        " timeoutThread != null?" + (btConnection.timeoutThread != null) +
                        " (timeoutThread != null && !timeoutThread.isInterrupted())?" + (btConnection.timeoutThread != null && !btConnection.timeoutThread.isInterrupted()) +
                        "(timeoutThread != null && !timeoutThread.isAlive())?" + (btConnection.timeoutThread != null && btConnection.timeoutThread.isAlive()));
        } else {
          // A missing device or blank address sets failed and, when a callback is registered,
          // reports it as an error and stops here.
          if (radioDevice == null || radioDevice.address == null || radioDevice.address.isEmpty()) {
            btConnection.failed.set(true); // Marquer comme échec si l'adresse est incorrecte
              if (btConnection.callback != null) {
                  ((BluetoothConnectionService) btConnection.callback).broadcastError("Bluetooth address is null or empty");
                  return;
              }
          }
            // timeoutThread is assigned before the connection thread starts, so that thread sees it
            // because Thread.start publishes earlier writes. The waiter starts right after. The
            // attempt's flags are set first too, so the waiter counts for this attempt whichever
            // thread runs first.
            btConnection.connectionThreadRunning.set(true);
            btConnection.failed.set(false);
            btConnection.timeoutThread = new Thread(new ConnexionTimeoutWaiter(btConnection, waitMillis));
            new Thread(new ConnectionThread(btConnection, radioDevice, this)).start();
            btConnection.timeoutThread.start();
        }
    }

    /**
     * Sends on the caller's thread; a write failure is logged and broadcast instead of being
     * thrown.
     */
    public void writeStringToSocket(String message){

        try {
            ((BluetoothConnectionManager) connectionManager).sendMessage(message);

        } catch (IOException ioEx) {

            Log.i("BtConnexionService", "writeStringToSocket - " + ioEx.getMessage());
            // Unable to write data
            String errorMessage = ioEx.getMessage();

            // The same IOException message goes to the offline log as a known exception and to
            // BT_CONN_LOST receivers under "error_message".
            connectionController.saveLogOffline(LogAndTraceManager.LogType.KNOWN_EXCEPTION, ioEx.getMessage());

            Bundle  bundle = new Bundle();
            bundle.putString("error_message", errorMessage);

            sendLocalBroadcast("com.elrivio.appi.appismart.BT_CONN_LOST", bundle);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("BtConnexionService", "onCreate");

        // Both members are created only when still null, so values set before onCreate are kept.
        if (this.connectionController == null) {
            LocalLogFile localLogFile = new LocalLogFile(this);
            SharedPrefsManager sharedPrefsManager = new SharedPrefsManager(this);
            this.connectionController = new LogAndTraceManager(localLogFile, sharedPrefsManager, null);

        }

        if (this.connectionManager == null) {
            Log.i("BtConnexionService", "onCreate - init bluetoothConnexionManager");
            this.connectionManager = new BluetoothConnectionManager();
            ((BluetoothConnectionManager)this.connectionManager).callback = this;
        }

    }

    public int getConnectionState() {
        // Returns the manager's status code unchanged; its meaning is defined by
        // BluetoothConnectionManager.
        return ((BluetoothConnectionManager)this.connectionManager).getConnectionStatus();
    }

    /**
     * Errors go out as the ERROR action with the text under "error_message", the same key
     * BT_CONN_LOST uses.
     */
    public void broadcastError(String errorMessage) {
        Bundle  bundle = new Bundle();
        bundle.putString("error_message", errorMessage);
        sendLocalBroadcast("appismart.intent.action.ERROR", bundle);
    }

    public void broadcastException(Exception e) {
        Bundle  bundle = new Bundle();
        // Exceptions are Serializable, so a receiver can read the original type and message back
        // from this extra.
        bundle.putSerializable("exception_serialized", e);
        sendLocalBroadcast("com.elrivio.appi.appismart.EXCEPTION_ERROR", bundle);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("BtConnexionService", "onBind");
        return this.binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("BtConnexionService", "onDestroy");
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.i("BtConnexionService", "onRebind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BtConnexionService", "onStartCommand");

        // Start requests are only logged; the start mode is whatever the Service default returns.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("BtConnexionService", "onUnbind");
        // The Service default returns false here, so onRebind is not called for later binds and
        // each new bind goes through onBind.
        return super.onUnbind(intent);
    }
}
