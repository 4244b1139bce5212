package com.elrivio.appi.appismart;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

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
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bound service that owns one BluetoothConnectionManager and reports errors through local
 * broadcasts. The fields are typed by contract interfaces, but every use casts them to concrete
 * classes, so another implementation would throw ClassCastException.
 */
public class BluetoothConnectionService extends Service implements BluetoothConnectionManager.ConnectionCallback {

    public ConnectionController connectionController;

    public ConnectionSession socketManager;

    public final IBinder binder = new LocalBinder();
    public int timeoutMillis = 3*1000; // = 3s
    public Handler handler ;
    public Runnable timeoutRunnable = null;
    public AtomicBoolean authorized = new AtomicBoolean(false);
    public AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * Carries no methods; binding clients receive only this object.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Does nothing until the manager has created its serial socket. Requires onCreate to have set
     * socketManager.
     */
    public void setAuthorized(boolean isAuthorized) {
        SocketStream socketStream = ((BluetoothConnectionManager)socketManager).serialSocketManager;
        if (socketStream != null) {
            SerialSocketManager serialSocketManager = (SerialSocketManager) socketStream;
            Log.i("SerialSocketManager", "authorizedListening - isAuthorized = " + isAuthorized);
            serialSocketManager.listeningAuthorized.set(isAuthorized);
        }
    }

    /**
     * Delivers the intent only to receivers registered locally for its action. Without an entry
     * for the action, nothing is sent.
     */
    public final void sendLocalBroadcast(String action, Bundle data) {
        Intent localIntent = new Intent(action);
        if (data != null){
            localIntent.putExtras(data);
        }

        // Dispatch the intent to the receivers registered locally whose filter matches it
        b.p.a.a_2 broadcastManager = b.p.a.a_2.a(this);
        // Matching, the per-receiver flags and queueing all happen under this lock. The flag reset
        // must stay inside it.
        synchronized (broadcastManager.b) {
            String intentAction = localIntent.getAction();
            String type = localIntent.resolveTypeIfNeeded(broadcastManager.a.getContentResolver());
            Uri uri = localIntent.getData();
            String scheme = localIntent.getScheme();
            Set<String> categories = localIntent.getCategories();
            boolean debug = (localIntent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
            if (debug) {
                Log.v("LocalBroadcastManager", "Resolving type " + type + " scheme " + scheme + " of intent " + localIntent);
            }
            ArrayList entries = broadcastManager.c.get(localIntent.getAction());
            if (entries != null) {
                if (debug) {
                    Log.v("LocalBroadcastManager", "Action list: " + entries);
                }
                ArrayList<b.p.a.a_2.c_2> receivers = null;
                for (int i = 0; i < entries.size(); i++) {
                    b.p.a.a_2.c_2 receiver = (b.p.a.a_2.c_2) entries.get(i);
                    if (debug) {
                        Log.v("LocalBroadcastManager", "Matching against filter " + receiver.a);
                    }
                    // The flag marks a receiver already added in this pass, so one listed more
                    // than once is delivered once.
                    if (receiver.c) {
                        if (debug) {
                            Log.v("LocalBroadcastManager", "  Filter's target already added");
                        }
                    } else {
                        int match = receiver.a.match(intentAction, type, scheme, uri, categories, "LocalBroadcastManager");
                        // IntentFilter.match returns a negative NO_MATCH code on failure.
                        if (match >= 0) {
                            if (debug) {
                                Log.v("LocalBroadcastManager", "  Filter matched!  match=0x" + Integer.toHexString(match));
                            }
                            if (receivers == null) {
                                receivers = new ArrayList<>();
                            }
                            receivers.add(receiver);
                            receiver.c = true;
                        } else if (debug) {
                            String reason = match == IntentFilter.NO_MATCH_CATEGORY ? "category"
                                    : match == IntentFilter.NO_MATCH_ACTION ? "action"
                                    : match == IntentFilter.NO_MATCH_DATA ? "data"
                                    : match == IntentFilter.NO_MATCH_TYPE ? "type"
                                    : "unknown reason";
                            Log.v("LocalBroadcastManager", "  Filter did not match: " + reason);
                        }
                    }
                }
                if (receivers != null) {
                    for (int i = 0; i < receivers.size(); i++) {
                        // Cleared so the next broadcast starts with every receiver eligible.
                        receivers.get(i).c = false;
                    }
                    broadcastManager.d.add(new b.p.a.a_2.b_2(localIntent, receivers));
                    // All matched receivers share one queued record. Message 1 is sent only if
                    // none is pending, so several broadcasts in a row share a single message.
                    if (!broadcastManager.e.hasMessages(1)) {
                        broadcastManager.e.sendEmptyMessage(1);
                    }
                }
            }
        }
    }

    /**
     * Starts a connection thread and a timeout waiter. A second attempt while either flag is set
     * only broadcasts an error and starts nothing. The casts of callback assume it is this
     * service, as onCreate sets it.
     */
    public void connect(RadioDevice radioDevice, int timeoutSeconds) {

        BluetoothConnectionManager btConnection = ((BluetoothConnectionManager) socketManager);

        if (btConnection.serialReady.get() || btConnection.readEnabled.get()) {
            if (btConnection.callback != null)
                ((BluetoothConnectionService) btConnection.callback).broadcastError("Multiple Async connexion Unauthorized" +
                        " - timeoutThreadOnExec.get() : " + btConnection.serialReady.get() +
                        " connectionThreadOnExec.get() : " + btConnection.readEnabled.get() +
                        " timeoutThread != null?" + (btConnection.worker != null) +
                        " (timeoutThread != null && !timeoutThread.isInterrupted())?" + (btConnection.worker != null && !btConnection.worker.isInterrupted()) +
                        "(timeoutThread != null && !timeoutThread.isAlive())?" + (btConnection.worker != null && btConnection.worker.isAlive()));
        } else {
          // With a callback set, an invalid or empty address marks failure, broadcasts an error
          // and stops here.
          if (radioDevice == null || radioDevice.address == null || radioDevice.address.isEmpty()) {
            btConnection.failed.set(true); // Marquer comme échec si l'adresse est incorrecte
              if (btConnection.callback != null) {
                  ((BluetoothConnectionService) btConnection.callback).broadcastError("Bluetooth address is null or empty");
                  return;
              }
          }
            // worker is assigned before the connection thread starts, so that thread sees it
            // because Thread.start publishes earlier writes. The waiter starts right after.
            btConnection.worker = new Thread(new ConnexionTimeoutWaiter(btConnection, timeoutSeconds));
            new Thread(new ConnectionThread(btConnection, radioDevice, this)).start();
            btConnection.worker.start();
        }
    }

    /**
     * A write failure is logged offline and reported as a lost connection with the message under
     * "error_message".
     */
    public void writeStringToSocket(String message){

        try {
            ((BluetoothConnectionManager) socketManager).sendMessage(message);

            System.currentTimeMillis();

        } catch (IOException ioEx) {

            Log.i("BtConnexionService", "writeStringToSocket - " + ioEx.getMessage());
            // Unable to write data
            String errorMessage = ioEx.getMessage();

            ((LogAndTraceManager) connectionController).saveLogOffline(LogAndTraceManager.LogType.KNOWN_EXCEPTION, ioEx.getMessage());

            Bundle  bundle = new Bundle();
            bundle.putString("error_message", errorMessage);

            sendLocalBroadcast("com.elrivio.appi.appismart.BT_CONN_LOST", bundle);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("BtConnexionService", "onCreate");

        // Created only when missing, so a set field is kept.
        if (this.connectionController == null) {
            LocalLogFile connectionContext = new LocalLogFile(this);
            SharedPrefsManager sharedPrefsManager = new SharedPrefsManager(this);
            this.connectionController = new LogAndTraceManager(connectionContext, sharedPrefsManager, null);

        }

        if (this.socketManager == null) {
            Log.i("BtConnexionService", "onCreate - init bluetoothConnexionManager");
            // The callback must be this service for the casts in connect to hold.
            this.socketManager = new BluetoothConnectionManager();
            ((BluetoothConnectionManager)this.socketManager).callback = this;
        }

    }

    public int getConnectionState() {
        return ((BluetoothConnectionManager)this.socketManager).getConnectionStatus();
    }

    public void broadcastError(String errorMessage) {
        Bundle  bundle = new Bundle();
        bundle.putString("error_message", errorMessage);
        sendLocalBroadcast("appismart.intent.action.ERROR", bundle);
    }

    /**
     * Receivers read the exception back under "exception_serialized".
     */
    public void broadcastException(Exception e) {
        Bundle  bundle = new Bundle();
        bundle.putSerializable("exception_serialized", e);
        sendLocalBroadcast("com.elrivio.appi.appismart.EXCEPTION_ERROR", bundle);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("BtConnexionService", "onBind");
        // Every client gets the same binder.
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

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("BtConnexionService", "onUnbind");
        // The default result is false, so onRebind is not called on later binds.
        return super.onUnbind(intent);
    }
}
