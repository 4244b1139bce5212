package com.elrivio.appi.appismart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.listeners.BaseActivity;
import app.listeners.BluetoothPairRunnable;
import app.listeners.UnpairDeviceRunnable;
import app.bluetooth.ui.DetectedDevicesAdapter;
import app.activation.BluetoothStateReceiver;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Activité pour ajouter des appareils
 * Filtre la liste des appareils trouvés
 */
public class SelectDeviceDetectedActivity extends BaseActivity implements
        View.OnClickListener, BluetoothStateReceiver.BondStateListener, DetectedDevicesAdapter.SelectionCallback {

    public BluetoothAdapter bluetoothAdapter = null;
    public ArrayList<BluetoothDevice> detectedDevices;
    public DetectedDevicesAdapter deviceAdapter;
    // The next device(s) to be paired
    public Queue<BluetoothDevice> pendingDevices = new LinkedList<>();
    public BluetoothStateReceiver receiver;
    /**
     * Same value as Activity.RESULT_CANCELED.
     */
    public static final int resultCanceled = 0;

    public TextView statusText;
    public ListView deviceList;
    public Button addButton;
    public Button cancelButton;
    public BluetoothSocket bluetoothSocket = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device_detected);
        TextView titleText = findViewById(R.id.select_device_detect_title_txt);
        deviceList = findViewById(R.id.select_device_detect_lst);
        addButton = findViewById(R.id.select_device_detect_add_btn);
        cancelButton = findViewById(R.id.select_device_detect_cancel_btn);
        statusText = findViewById(R.id.select_device_detect_pending_txt);

        addButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        Intent intent = getIntent();
        // This list may be null or empty. The adapter is only created when it has entries, so
        // deviceAdapter otherwise stays null.
        detectedDevices = intent.getParcelableArrayListExtra("list_device_to_select");
        if (detectedDevices != null) {
            Log.i("SelectDeviceDetectedAct", "onCreate - alvaNiaBtList count="
                    + detectedDevices.size());
        }

        if (detectedDevices != null && detectedDevices.size() > 0) {
            deviceAdapter = new DetectedDevicesAdapter(this, detectedDevices);
            deviceAdapter.selectionListener = this;
            deviceList.setAdapter(deviceAdapter);
        }

        // Add the bond state broadcast receiver
        receiver = new BluetoothStateReceiver();
        receiver.bondListener = this;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("SelectDeviceDetectedAct", "onStart");

        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Only bondStateListener is set on this receiver, so adapter state broadcasts reach no
        // listener here.
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        this.registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("SelectDeviceDetectedAct", "onStop");
        // Unregister broadcast listeners
        this.unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_device_detect_add_btn) {
            try {
                // ensureBluetoothEnabled throws when there is no adapter, and that is caught here.
                // When Bluetooth is off it returns false, and nothing is paired; nor is it without
                // a device list.
                if (this.ensureBluetoothEnabled() && deviceAdapter != null) {
                    this.bondSelectedDevices();
                }
            } catch (ExceptionInInitializerError error) {
                //Nothing
            }
        } else if (v.getId() == R.id.select_device_detect_cancel_btn) {
            setResult(resultCanceled);
            finish();
        }
    }

    /**
     * Lié (couple) tous les appareils répertoriés comme étant sélectionnés
     */
    public final void bondSelectedDevices() {
        Log.i("SelectDeviceDetectedAct", "bondSelectedDevices");
        // Collecter les appareils dont la case est cochée
        Log.i("AlvaNiaDetectedAdapter", "getBtDevicesSelected");
        ArrayList<BluetoothDevice> selectedDevices = new ArrayList<>();
        // selectedStates is indexed in parallel with the adapter's devices list, so index i refers
        // to the same device in both.
        for (int i = 0; i < deviceAdapter.checkedStates.length; i++) {
            if (deviceAdapter.checkedStates[i]) {
                selectedDevices.add(deviceAdapter.devices.get(i));
            }
        }

        // Enregistrer les appareils à associer
        pendingDevices = new LinkedList<>();
        pendingDevices.addAll(selectedDevices);

        Log.i("SelectDeviceDetectedAct", "bondSelectedDevices - punt intent getBtDevicesSelected size="
                + selectedDevices.size());
        // Si des appareils sélectionnés doivent être jumelés
        if (pendingDevices.size() > 0) {
            // Set Busy state
            setBusy(true);
            // Start Pairing process
            BluetoothDevice device = pendingDevices.peek();
            if (device != null) {
                Log.i("SelectDeviceDetectedAct", "bondSelectedDevices - Start Pair "
                        + device.getName());
            }
            this.pairDevice(device);
        }
    }

    /**
     * Appelle en tant que BondStateListener
     * Informe du statut du Bluetooth et des appareils couplés/connectés ultérieurs
     */
    @Override
    public void onBondStateChanged(BluetoothDevice device, BluetoothStateReceiver.BondState bondState) {
        Log.i("SelectDeviceDetectedAct", "onBluetoothBondStateChanged device:"
                + device.getName() + " bonstate:" + bondState.toString());
        // Si cela est lié à celui que nous n'avons pas encore appairé
        BluetoothDevice pendingDevice = pendingDevices.peek();
        if (pendingDevice != null && pendingDevice.getAddress().equals(device.getAddress())) {
            if (bondState == BluetoothStateReceiver.BondState.BONDED) {
                // The head leaves the queue only on BONDED. On NONE it stays at the head, its name
                // goes into the message, no next pairing is started from here, and the buttons
                // are given back so the user can try again or cancel.
                pendingDevices.poll(); // remove the device from the queue
                Log.i("SelectDeviceDetectedAct", "launch thread unpairDevice");
                // The unpair task is submitted only when a socket has been set on this activity.
                if (bluetoothSocket!=null) {
                    Executors.newSingleThreadExecutor()
                            .submit(new UnpairDeviceRunnable(this));
                }
                // Si plus d'appareils à associer faites ceux-ci
                if (pendingDevices.size() > 0) {
                    BluetoothDevice nextDevice = pendingDevices.peek();
                    if (nextDevice != null) {
                        Log.i("SelectDeviceDetectedAct", "onBluetoothBondStateChanged - Start Pair "
                                + nextDevice.getName());
                    }
                    this.pairDevice(nextDevice);
                } else {
                    Log.i("SelectDeviceDetectedAct", "onBluetoothBondStateChanged - Pairing finished");
                    // Tous les appareils ont été associés appui des module avec succès
                    setBusy(false);
                    // The result carries no data: RESULT_OK alone means every queued device
                    // reached BONDED.
                    setResult(RESULT_OK);
                    finish();
                }
            }
            else if (bondState == BluetoothStateReceiver.BondState.NONE) {
                String message = String.format(getResources().getString(R.string.error_device_pairing_failed),
                        (pendingDevices.peek() != null ? pendingDevices.peek().getName() : "null"));
                Snackbar snackbar = Snackbar.make(deviceList,
                        message, Snackbar.LENGTH_SHORT);
                snackbar.setAction("Action", null);
                snackbar.show();
                setBusy(false);
            }
        }
    }

    /**
     * Associe le module Bluetooth
     * @param device l'appareil à associer
     */
    public final void pairDevice(BluetoothDevice device) {
        Log.i("SelectDeviceDetectedAct", "launch thread pairDevice");
        UUID deviceUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        // Each call creates its own single-thread executor, and every device is paired with the
        // same UUID.
        Executors.newSingleThreadExecutor().submit(
                new BluetoothPairRunnable(this, device, deviceUUID));

    }

    /**
     * While busy, both buttons are disabled, so the queue cannot be rebuilt or the screen closed
     * in the middle of pairing.
     */
    public final void setBusy(boolean isBusy) {
        // Les boutons sont inactifs lorsque le couplage est en cours
        addButton.setEnabled(!isBusy);
        cancelButton.setEnabled(!isBusy);
        // Visibilité du statut du texte lorsque cela est occupé
        statusText.setVisibility(isBusy ? View.VISIBLE : View.INVISIBLE);
        // Désactiver ou activer les cases à cocher
        Log.i("AlvaNiaDetectedAdapter", "setEnableCheckBoxes - " + !isBusy);
        // This assumes enabledStates has at least getCount() entries. The adapter is set again so
        // the rows redraw with the new enabled state.
        for (int i = 0; i < deviceAdapter.getCount(); i++) {
            deviceAdapter.enabledStates[i] = !isBusy;
        }
        deviceList.setAdapter(deviceAdapter);

    }

    /**
     * s'assurer que le Bluetooth est actif
     */
    public final boolean ensureBluetoothEnabled() {
        Log.i("SelectDeviceDetectedAct", "requestStartBluetoothIfNotActivated");
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("SelectDeviceDetectedAct", "requestStartBluetoothIfNotActivated - Aucun Bluetooth existant");
            throw new ExceptionInInitializerError("Bluetooth doesn't exist");
        } else if (bluetoothAdapter.isEnabled()) {
            // Bluetooth est actif
            return true;
        } else {
            // L' intention d'entrer dans le paramètre bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(enableBtIntent);
            return false;
        }
    }

}
