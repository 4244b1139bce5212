/*
 * Shows a connection-progress screen for the Bluetooth device passed in the launching intent and
 * reports the outcome to the caller. onCreate reads the device, builds the logger, registers a
 * local broadcast receiver for five actions and makes this activity the listener of the shared
 * ConnexionObservable. Once the service binds, onServiceConnected starts the connect call.
 * onConnexionReached then decides the result. Both exit paths log a navigation line and finish
 * with the launching intent: RESULT_OK carries the device, RESULT_CANCELED carries a reason
 * string.
 */
package com.elrivio.appi.appismart;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.listeners.BaseActivity;
import app.listeners.ProgressConnectRunnable;
import app.listeners.ProgressDisconnectRunnable;
import app.activation.BluetoothConnectionManager;
import app.activation.ConnexionObservable;
import app.activation.ConnexionReceiver;
import app.activation.LocalLogFile;
import app.activation.LogAndTraceManager;
import app.activation.SharedPrefsManager;
import app.bt.contract.ConnectionController;
import app.alvania.bt.model.RadioDevice;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;

public class ProgressConnectionActivity extends BaseActivity implements ConnexionObservable.ConnexionListener {

    /**
     * Created in onCreate as a LogAndTraceManager; every callback and exit path logs through it,
     * so it must exist before any of them run.
     */
    public ConnectionController connectionController;
    /**
     * Read from the "device" extra in onCreate and passed to the connect call; it stays null if
     * the extra is absent.
     */
    public RadioDevice deviceInfo;
    public ConnexionReceiver connectionReceiver;
    /**
     * Set in onServiceConnected even when the binder is null; onBackPressed checks it before
     * touching the connection manager.
     */
    public boolean serviceConnected=false;

    /**
     * Logging errors go to logcat only, so the activity still returns RESULT_CANCELED and
     * finishes. A null serial or name is written as an empty string.
     */
    public final void quitWithError(String errorMessage){
        try {
            connectionController.logCategory(LogAndTraceManager.LogCategory.NAVIGATION,
                    String.format("DATE PHONE: %s - MONITORING - connexion failed au module n.%s MAC:%s - %s",
                            new Date().toString(),
                            deviceInfo.serial != null ? deviceInfo.serial : "",
                            deviceInfo.address,
                            deviceInfo.name != null ? deviceInfo.name : ""
                    ));
        } catch (IOException | JSONException e) {
            Log.e("ProgressConnectionAct", "quitActivityBySuccess - log", e);
        }
        // Reusing the launching intent returns the caller's original extras along with
        // "error_connection_reason".
        Intent intent = getIntent();
        intent.putExtra("error_connection_reason", errorMessage);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Success counterpart of quitWithError. It logs the device from the callback, not deviceInfo.
     */
    private void quitActivityBySuccess(RadioDevice device){
        try {
            connectionController.logCategory(LogAndTraceManager.LogCategory.NAVIGATION,
                    String.format("DATE PHONE: %s -MONITORING - connexion success au module n.%s MAC:%s - %s",
                            new Date().toString(),
                            device.serial != null ? device.serial : "",
                            device.address,
                            device.name != null ? device.name : ""
                    ));
        } catch (IOException | JSONException e) {
            Log.e("ProgressConnectionAct", "quitActivityBySuccess - log", e);
        }
        Intent intent = getIntent();
        // The caller reads the connected device back under "device_info".
        intent.putExtra("device_info", device);
        setResult(RESULT_OK, intent);
        finish();
    }

    //region implements ConnexionObservable.ConnexionListener
    @Override
    public void onConnexionReached(int state, RadioDevice device) {
        // state 0 means connected; mode "L" means the device is in listen mode
        if (state == 0) {
            // Example: state 0 with mode "L" finishes with the listen-mode error, state 0 with any
            // other mode succeeds, and any nonzero state gives the connection-failed error.
            if(!device.mode.equals("L")){
                quitActivityBySuccess(device);
            }else{
                quitWithError(getResources().getString(R.string.error_device_listen_mode));
            }
        }else {
            quitWithError(getResources().getString(R.string.error_device_connection_failed));
        }
    }
    @Override
    public void onSerialData(String serialData) {
        Log.i("ProgressConnectionAct", "onSerialRead - " + serialData);
    }
    @Override
    public void onTimeout() {
        Log.i("ProgressConnectionAct", "onTimeOutReached");
    }
    @Override
    public void onErrorMessage(String errorMessage) {
        Log.e("ProgressConnectionAct", "onError - " + errorMessage, null);
        // Errors are queued with saveLogToSendLater rather than sent, and the activity stays open.
        connectionController.saveLogToSendLater(LogAndTraceManager.LogType.KNOWN_EXCEPTION,
                "ProgressConnectionAct - Http Error : " + errorMessage);
    }
    @Override
    public void onExceptionError(Exception e) {
        Log.e("ProgressConnectionAct", "onExceptionError", e);
        connectionController.saveLogToSendLater(LogAndTraceManager.LogType.KNOWN_EXCEPTION,
                "ProgressConnectionAct - Http Error : " + e.getMessage());
    }
    @Override
    public void onConnectionLost(String lostDeviceAddress) {
        Log.i("ProgressConnectionAct", "onConnectionLost - " + lostDeviceAddress);
    }
    //endregion

    //region Activity life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.i("ProgressConnectionAct", "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_connection);
        // The log below guards against a missing extra.
        deviceInfo = getIntent().getParcelableExtra("device");
        Log.i("ProgressConnectionAct", "onCreate - device name = " + (deviceInfo != null ? deviceInfo.name : "null"));
        connectionController = new LogAndTraceManager(new LocalLogFile(this), new SharedPrefsManager(this), null);

        //region Create filter for Progress activity
        connectionReceiver = new ConnexionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elrivio.appi.appismart.CONNEXION_REACHED");
        filter.addAction("appismart.intent.action.ERROR");
        filter.addAction("com.elrivio.appi.appismart.EXCEPTION_ERROR");
        filter.addAction("com.elrivio.appi.appismart.SERIAL_READ");
        filter.addAction("com.elrivio.appi.appismart.TIMEOUT_REACHED");
        // Register receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, filter);
        // A plain field assignment, so this replaces whatever listener the shared instance held
        // before.
        ConnexionObservable.instance.listener = this;
        //endregion
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.i("ProgressConnectionAct", "onStart");
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.i("ProgressConnectionAct", "onResume");
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.i("ProgressConnectionAct", "onPause");
        // Posted on every pause, including when finish() runs after a result.
        runOnUiThread(new ProgressDisconnectRunnable(this));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
    }

    //Connect device after service Connected
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        serviceConnected=true;
        if(service != null) {
            runOnUiThread(new ProgressConnectRunnable(this));
            // The second argument is 3 * 5000 = 15000.
            this.service.connect(deviceInfo, 3 * 5000);
        }else{
            // With a null binder no connect is attempted; the failure is only saved offline and
            // the screen stays open.
            Log.w("ProgressConnectionAct", "onServiceConnected - service is null");
            connectionController.saveLogOffline(LogAndTraceManager.LogType.KNOWN_EXCEPTION, "service connexion failed");
        }
    }


    @Override
    public void onBackPressed() {
        // super is never called, so back never closes this screen itself. Before the service binds
        // it does nothing; afterwards it sets the manager's failed flag.
        if(serviceConnected){
            ((BluetoothConnectionManager) service.connectionManager).failed.set(true);
        }
    }
    //endregion
}
