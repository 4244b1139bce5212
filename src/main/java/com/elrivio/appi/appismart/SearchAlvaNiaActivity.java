/*
 * Searches for nearby Bluetooth devices and hands them back to the activity that launched this
 * one. onCreate gets the default adapter and starts discovery if Bluetooth is already on, then
 * builds a receiver that calls back into this activity. onStart registers that receiver and starts
 * a timeout thread, and onStop undoes both. The activity ends with RESULT_OK and the devices kept
 * in foundDevices, or with resultCanceled.
 */
package com.elrivio.appi.appismart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.listeners.BaseActivity;
import app.listeners.SearchTimeoutRunnable;
import app.activation.BluetoothStateReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity qui permet de rechercher les modules Bluetooth à proximité.
 * L'activité quitte avec une liste d'appareils, s'il y en a.
 **/
public class SearchAlvaNiaActivity extends BaseActivity implements View.OnClickListener,
        BluetoothStateReceiver.AdapterStateListener, BluetoothStateReceiver.DeviceFoundListener {

    /**
     * Set by ensureBluetoothEnabled and null until then, so every use checks for null first.
     */
    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothStateReceiver receiver;
    /**
     * Concurrent map because its values are read by finishWithDeviceList, which copies them into
     * the result list.
     */
    public ConcurrentHashMap<String, BluetoothDevice> foundDevices = new ConcurrentHashMap<>();
    /**
     * Same value as Activity.RESULT_CANCELED.
     */
    public static final int resultCanceled = 0;

    public Button cancelButton;
    public Button operateButton;
    /**
     * Replaced by a new thread in each onStart and interrupted in onStop.
     */
    public Thread discoveryThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_appi_com);
        cancelButton = findViewById(R.id.search_appi_com_cancel_btn);
        cancelButton.setOnClickListener(this);
        operateButton = findViewById(R.id.search_appi_com_operate_btn);
        // The label starts with a count of zero found devices.
        operateButton.setText(String.format("%s (0)", getResources().getText(R.string.operate)));
        operateButton.setOnClickListener(this);

        try {
            // Throws ExceptionInInitializerError when there is no adapter; it is caught so the
            // receiver below is still built. When Bluetooth is off it only asks the user to turn
            // it on, so discovery is not started here.
            if (this.ensureBluetoothEnabled()) {
                Log.i("SearchAlvaNiaActivity", "requestDiscoverBtDevices");
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.startDiscovery();
                }
            }
        } catch (ExceptionInInitializerError error) {
            //Nothing
        }
        // Built outside the try because onStart registers it whether or not an adapter exists.
        receiver = new BluetoothStateReceiver();
        receiver.adapterListener = this;
        receiver.deviceListener = this;
    }

    /**
     * Back is ignored, so the activity ends through the buttons, the timeout or onStop.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("SearchAlvaNiaActivity", "onStart");
        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // ACTION_FOUND broadcasts reach the receiver, which forwards them to deviceListener.
        this.registerReceiver(receiver, filter);
        // Lancer le thread de del découverte des devices
        discoveryThread = new Thread(new SearchTimeoutRunnable(this));
        discoveryThread.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("SearchAlvaNiaActivity", "onStop");
        // Unregister broadcast listeners
        this.unregisterReceiver(receiver);
        // Interrupts only a thread that is still running and not already interrupted.
        if (discoveryThread != null && !discoveryThread.isInterrupted() && discoveryThread.isAlive()) {
            Log.i("SearchAlvaNiaActivity", "launch Thread interruption");
            discoveryThread.interrupt();
        }
        // A stop without finishing, such as going to the background, cancels discovery and ends
        // the search with resultCanceled.
        if (!this.isFinishing()) {
            Log.i("SearchAlvaNiaActivity", "onStop - finish because not finishing");
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }
            setResult(resultCanceled);
            finish();
        }
    }

    /**
     *
     * @param v le bouton cliqué
     */
    @Override
    public void onClick(View v) {
        // Check which button was pressed
        if (v.getId() == R.id.search_appi_com_cancel_btn) {
            // Stop discovering if in progress
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }
            setResult(resultCanceled);
            finish();
        }
        if (v.getId() == R.id.search_appi_com_operate_btn) {
            // Envoyer les appareils trouvés
            finishWithDeviceList();
        }
    }

    @Override
    public void onAdapterStateChanged(BluetoothStateReceiver.AdapterState state) {
        //Nothing
    }

    /**
     * Envoyez la liste des appareils Bluetooth trouvés et fermez l'activité
     */
    public final void finishWithDeviceList() {
        Log.i("SearchAlvaNiaActivity", "closeWithSendListDetected");
        // The body runs unless the activity is both finishing and destroyed; finishing alone still
        // sends the list.
        if (!this.isFinishing() || !this.isDestroyed()) {
            // Reuses the launching intent, so its original extras go back together with the list.
            Intent returnIntent = getIntent();
            Log.i("SearchAlvaNiaActivity", "closeWithSendListDetected - punt intent alvaNiaBts size="
                    + foundDevices.size());
            // Copies the map's values; an empty map still gives an empty list and RESULT_OK.
            ArrayList<BluetoothDevice> devices = Collections.list(foundDevices.elements());
            returnIntent.putParcelableArrayListExtra("listdevices", devices);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * s'assurer que le Bluetooth est actif
     *
     * @return true si le Bluetooth est actif, false sinon
     */
    public final boolean ensureBluetoothEnabled() {
        Log.i("SearchAlvaNiaActivity", "requestStartBluetoothIfNotActivated");
        // The field is refreshed on every call.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("SearchAlvaNiaActivity", "requestStartBluetoothIfNotActivated - Aucun Bluetooth existant");
            // Throwing instead of returning false lets callers tell missing hardware apart from
            // Bluetooth that is only turned off.
            throw new ExceptionInInitializerError("Bluetooth doesn't exist");
        } else if (bluetoothAdapter.isEnabled()) {
            // Bluetooth est actif
            return true;
        } else {
            // L'intention d'entrer dans le paramètre bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Returns false at once without waiting for the user's answer.
            startActivity(enableBtIntent);
            return false;
        }

    }

}
