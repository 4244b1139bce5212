/*
 * Lists the bonded Bluetooth modules whose names contain "appi" or "bcx", keeps a stored copy of
 * that list through SharedPrefsManager, and drives a chain of child screens told apart by request
 * codes. refreshPairedDeviceList runs on each resume, on swipe and after request 3 succeeds; it
 * reads the bonded devices, copies stored serials onto them, saves the merged list and posts the
 * bonded list to viewModel.pairedDevices for the observers. The modalDisplayed flag is set when a
 * child screen is started and cleared in most result branches; ensureBluetoothEnabled will not
 * open the enable prompt while it is set, and it survives recreation. A tapped device goes to
 * viewModel.selectedDevice; when request 4 returns OK it is logged through connectionController
 * and handed to the connection screen as request 5, whose success stores it and opens the
 * protection setup screen.
 */
package com.elrivio.appi.appismart;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import app.alvania.bt.model.RadioDevice;
import app.alvania.bt.model.User;
import app.settings.viewmodel.DeviceListViewModel;
import app.bluetooth.ui.PairedDevicesAdapter;
import app.listeners.AlvaNiaListCancelListener;
import app.listeners.AlvaNiaListDiscoveredObserver;
import app.listeners.AlvaNiaLogoutClickListener;
import app.listeners.BaseActivity;
import app.listeners.ConfirmControlObserver;
import app.listeners.PairedListObserver;
import app.activation.BluetoothStateReceiver;
import app.activation.LocalLogFile;
import app.activation.LogAndTraceManager;
import app.activation.DemoConfig;
import app.activation.SharedPrefsManager;
import app.bt.contract.ConnectionController;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONException;

public class AlvaNiaListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {


    public static final int DEFAULT_VALUE = 0;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ListView deviceListView;
    public PairedDevicesAdapter listAdapter;
    /**
     * Set when a child screen is started for a result and cleared by most result branches; while
     * true, ensureBluetoothEnabled starts no enable prompt.
     */
    public boolean modalDisplayed = false;
    /**
     * False on a fresh create, true after restoring saved state or after onRestart; it only
     * selects the onStart log line.
     */
    public boolean firstLaunch = false;

    public DeviceListViewModel viewModel;
    public TextView licenceTextView;
    public BluetoothStateReceiver bluetoothStateReceiver;
    public LocalLogFile localLogFile;
    /**
     * Built in onCreate over a local log file and the preferences; onActivityResult uses it to log
     * each connection attempt.
     */
    public ConnectionController connectionController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alvania_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.appi_com_list_toolbar);
        getDelegate().setSupportActionBar(toolbar);

        FloatingActionButton addButton = findViewById(R.id.appi_com_list_add_fltbtn);
        addButton.setOnClickListener(this);

        // A non-null bundle means the activity is being recreated, so the open-child-screen flag
        // is restored and this is not treated as a first launch.
        if (savedInstanceState != null){
            modalDisplayed = savedInstanceState.getBoolean("modal_is_displayed");
            firstLaunch = true;
        }

        // The view model outlives recreation, so the LiveData are created only when missing and
        // lists already posted are kept.
        viewModel = new ViewModelProvider(this).get(DeviceListViewModel.class);
        if (viewModel.pairedDevices == null)
            viewModel.pairedDevices = new MutableLiveData<>();
        viewModel.pairedDevices.observe(this, new PairedListObserver(this));
        // selectedDevice is used without a null check, so DeviceListViewModel must create it
        // itself.
        viewModel.selectedDevice.observe(this, new ConfirmControlObserver(this));
        if (viewModel.detectedDevices == null)
            viewModel.detectedDevices = new MutableLiveData<>();
        viewModel.detectedDevices.observe(this, new AlvaNiaListDiscoveredObserver(this));

        deviceListView = findViewById(R.id.appi_com_lst);
        deviceListView.setOnItemClickListener(this);

        swipeRefreshLayout = findViewById(R.id.appi_com_swipe_lyt);
        swipeRefreshLayout.setOnRefreshListener(this);

        licenceTextView = findViewById(R.id.appi_com_txt_licence_active);
        SharedPrefsManager sharedPrefsManager =  new SharedPrefsManager(this);
        User user = sharedPrefsManager.loadUser();

        if (user != null) {
            // Licence type by its position in the enum
            switch (user.licenceType.ordinal()) {
                // Ordinal 1 and 2 each show their licence banner; ordinal 0 or any later constant
                // hides it, so reordering the enum changes which text appears.
                case 1:
                    licenceTextView.setText(R.string.appi_smart_control_licence_activated);
                    licenceTextView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    licenceTextView.setText(R.string.appi_smart_safety_licence_activated);
                    licenceTextView.setVisibility(View.VISIBLE);
                    break;
                default:
                    licenceTextView.setVisibility(View.GONE);
            }
        } else
            licenceTextView.setVisibility(View.GONE);
        
        // Only created here; onStart registers it and onStop unregisters it, keeping each visible
        // period balanced.
        bluetoothStateReceiver = new BluetoothStateReceiver();
        this.localLogFile = new LocalLogFile(this);
        this.connectionController = new LogAndTraceManager(localLogFile, sharedPrefsManager, null);
    }
    
    
    @Override
    public void onStart() {
        super.onStart();
        Log.i("AlvaNiaListActivity", "onStart");

        // Register the local BluetoothStateReceiver
        IntentFilter bluetoothIntentFilter = new IntentFilter();
        bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered in onStart and removed in onStop, so state broadcasts reach it only while the
        // screen is visible.
        registerReceiver(bluetoothStateReceiver, bluetoothIntentFilter);
        
        if (!firstLaunch){
            Log.i("AlvaNiaListActivity", "onStart - First time launch Activity");  
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including after each child screen closes, so
        // pairings made elsewhere show up. If Bluetooth is off and no child screen is open, this
        // also launches the enable request.
        refreshPairedDeviceList();
    }


    @Override
    public void onRestart() {
        super.onRestart();
        Log.i("AlvaNiaListActivity", "onRestart");
        // Reaching onRestart means the screen was stopped before, so the next onStart does not log
        // a first launch.
        firstLaunch = true;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Log.i("AlvaNiaListActivity", "onStop");
        if (bluetoothStateReceiver != null)
            unregisterReceiver(bluetoothStateReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate know after recreation that a child screen was already open, so no second
        // enable prompt is stacked on it.
        outState.putBoolean("modal_is_displayed", modalDisplayed);
        Log.i("AlvaNiaListActivity", "onSaveInstanceState");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        Log.i("AlvaNiaListActivity", "onActivityResult");

        // Request 2 is the search screen: cancel posts an empty list, OK posts the devices it
        // found under "listdevices".
        if (requestCode == 2) {

            modalDisplayed = false;
            if (resultCode == RESULT_CANCELED) {
                Log.i("AlvaNiaListActivity", "onActivityResult - REQUEST_SEARCH_NEW_APPI_COM_BT - RESULT_CANCELED ");
                viewModel.detectedDevices.postValue(new ArrayList<BluetoothDevice>());
            } else if (resultCode == RESULT_OK) {

                Log.i("AlvaNiaListActivity", "onActivityResult - REQUEST_SEARCH_NEW_APPI_COM_BT - RESULT_OK ");
                // Requires a result intent whose extras hold this list, since its size is read
                // straight away.
                ArrayList<BluetoothDevice> listBtDiscovered = returnIntent.getExtras().getParcelableArrayList("listdevices");
                Log.i("AlvaNiaListActivity", "listBtDiscovered count=" + listBtDiscovered.size());
                viewModel.detectedDevices.postValue(listBtDiscovered);
            }
        } else if (requestCode == 9) {

            if (resultCode == RESULT_OK) {
                Log.i("AlvaNiaListActivity", "launchSearchAlvaNia");
                Intent searchAlvaNiaIntent = new Intent(this, SearchAlvaNiaActivity.class);
                startActivityForResult(searchAlvaNiaIntent, 2);
                modalDisplayed = true;
            } else
                modalDisplayed = false;

        } else if (requestCode == 1) {

            modalDisplayed = false;
            // Any answer other than OK opens the warning popup as request 6, which can lead back
            // to this prompt.
            if (resultCode != RESULT_OK && !modalDisplayed) {

                Log.i("AlvaNiaListActivity","onActivityResult - requestCode == REQUEST_ENABLE_BT) : Call Warning");

                Intent popupconfirm = new Intent(AlvaNiaListActivity.this, OkPopupMessageActivity.class);
                popupconfirm.putExtra("type", 1);
                popupconfirm.putExtra("message", getResources().getString(R.string.popup_message_activate_bt));
                startActivityForResult(popupconfirm, 6);
                modalDisplayed = true;
            }

        } else if (requestCode == 6) {
            modalDisplayed = false;
            if (resultCode == RESULT_OK) {
                ensureBluetoothEnabled();
            }

        } else if (requestCode == 3) {

            modalDisplayed = false;
            if (resultCode == RESULT_CANCELED) {
                Log.i("AlvaNiaListActivity", "onActivityResult - REQUEST_SELECT_NEW_APPI_COM_BT - RESULT_CANCELED ");
            } else if (resultCode == RESULT_OK) {
                Log.i("AlvaNiaListActivity", "onActivityResult - REQUEST_SELECT_NEW_APPI_COM_BT - RESULT_OK ");
                refreshPairedDeviceList();
            }

        } else if (requestCode == 4) {

            modalDisplayed = false;
            if (resultCode == RESULT_OK) {
                RadioDevice alvaNiaBtDevice = viewModel.selectedDevice.getValue();

                Log.i("AlvaNiaListActivity", "launchConnexionAlvaNia");

                // A failed log write (IOException or JSONException) only goes to logcat and the
                // connection goes ahead; serial and name fall back to empty strings, the address
                // is used as is.
                try {

                    this.connectionController.logCategory(LogAndTraceManager.LogCategory.NAVIGATION, String.format("DATE PHONE: %s - MONITORING - tentative connexion au module n.%s MAC:%s - %s",
                            new Date().toString(),
                            (alvaNiaBtDevice.serial != null) ? alvaNiaBtDevice.serial : "" ,
                            alvaNiaBtDevice.address,
                            (alvaNiaBtDevice.name != null) ? alvaNiaBtDevice.name : ""));

                } catch (IOException | JSONException ioEx) {
                    Log.e("AlvaNiaListActivity", "launchConnexionAlvaNia - log", ioEx);
                }

                // The demo address skips the connection screen and opens the dashboard directly.
                // refreshPairedDeviceList also keeps it out of the stored list.
                if (!alvaNiaBtDevice.address.equals(DemoConfig.ADDRESS)) {
                    // Launch Connexion Activity
                    Intent connectAlvaNiaIntent = new Intent(this, ProgressConnectionActivity.class);
                    connectAlvaNiaIntent.putExtra("device", alvaNiaBtDevice);

                    // Request 5 returns either the device details under "device_info" or an error
                    // reason.
                    startActivityForResult(connectAlvaNiaIntent, 5);
                    modalDisplayed = true;

                } else {
                    Log.i("AlvaNiaListActivity", "launchAlvaNiaDashBoard");
                    Intent alvaNiaDashboardIntent = new Intent(this, AlvaNiaDashboardActivity.class);
                    alvaNiaDashboardIntent.putExtra("bt_address", DemoConfig.ADDRESS);
                    startActivity(alvaNiaDashboardIntent);
                }
            }

        } else if (requestCode == 5) {

            if (resultCode == RESULT_OK) {

                RadioDevice alvaNiaBtDevice = returnIntent.getExtras().getParcelable("device_info");

                SharedPrefsManager sharedPrefsManager =  new SharedPrefsManager(this);
                ArrayList<RadioDevice> listBtDevices = sharedPrefsManager.loadAlvaNiaList();
                // Becomes true once a stored entry with the same address has been replaced, which
                // skips the append below.
                boolean isNewDeviceInList = false;

                // For example, stored addresses A and B with a returned B overwrite index 1 and
                // keep two entries; a returned C is appended, making three.
                for (int i = 0; i < listBtDevices.size(); i++)
                {
                    // Compare association name/address using address 
                    if (listBtDevices.get(i).address.equals(alvaNiaBtDevice.address)){
                        
                        listBtDevices.set(i, alvaNiaBtDevice);
                        sharedPrefsManager.saveAlvaNiaList(listBtDevices);
                        isNewDeviceInList = true;
                        break;
                    }
                }
                
                if (!isNewDeviceInList){
                    listBtDevices.add(alvaNiaBtDevice);
                    sharedPrefsManager.saveAlvaNiaList(listBtDevices);
                }
                
                
                
                Log.i("AlvaNiaListActivity", "launchPtiTransferConfig");
                // Started without a request code, so nothing from the protection setup screen
                // comes back to onActivityResult.
                Intent ptiGarageConfigProtection = new Intent(this, ConfigProtectionActivity.class);
                ptiGarageConfigProtection.putExtra("appicombt", alvaNiaBtDevice);
                startActivity(ptiGarageConfigProtection);

            } else {

                // Cancel shows the reason the connection screen put in "error_connection_reason";
                // any other non-OK code shows a generic failure text.
                Snackbar snackbar;
                
                if (resultCode == RESULT_CANCELED){
                    String message = returnIntent.getExtras().getString("error_connection_reason");
                    // -1 is Snackbar.LENGTH_SHORT.
                    snackbar =  Snackbar.make(deviceListView, message, -1);
                } else
                    snackbar =  Snackbar.make(deviceListView, getResources().getString(R.string.error_connexion_attempt_failed), -1);

                snackbar.setAction("Action", null);
                snackbar.show();
            }
        }
    }


    /**
     * Back finishes this activity and removes its whole task, so no earlier screen is returned to.
     */
    @Override
    public void onBackPressed() {
        finishAndRemoveTask();
    }

    @Override
    public void onClick(View v) {
        Log.i("AlvaNiaListActivity", "onClick");
        switch (v.getId()) {

            case R.id.appi_com_list_add_fltbtn:

                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                // If Bluetooth is off this opens the enable prompt instead and the tutorial is not
                // shown; the user taps again once it is on.
                boolean btEnabled = ensureBluetoothEnabled();

                if (btEnabled) {
                    Log.i("AlvaNiaListActivity", "launchPairingTutorialAlvaNia");
                    Intent pairingTutorialAlvaNia = new Intent(this, PairingTutorialActivity.class);
                    // Request 9: on OK, onActivityResult chains on to the search screen.
                    startActivityForResult(pairingTutorialAlvaNia, 9);
                    modalDisplayed = true;
                }

                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long idInDb) {

        Log.i("AlvaNiaListActivity", "onItemClick");

        switch (parent.getId()) {

            case R.id.appi_com_lst:
                Log.i("AlvaNiaListActivity", "onItemClick in if");

                // position is used as an index into the last posted list, so the adapter must show
                // that list in the same order.
                if (viewModel.pairedDevices == null)
                    viewModel.pairedDevices = new MutableLiveData<>();

                RadioDevice selectedBluetoothDeviceItem = viewModel.pairedDevices.getValue().get(position);
                // postValue delivers on the main thread later, where ConfirmControlObserver
                // receives the chosen device.
                viewModel.selectedDevice.postValue(selectedBluetoothDeviceItem);
                break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("AlvaNiaListActivity", "onOptionsItemSelected");
        int id = item.getItemId();

        if (id == R.id.action_logout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Yes goes to AlvaNiaLogoutClickListener with this activity, No to a shared listener
            // instance; setCancelable(false) stops back or an outside tap from closing the dialog.
            builder.setMessage(R.string.log_out_warning)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes_all_caps, new AlvaNiaLogoutClickListener(this))
                    .setNegativeButton(R.string.no_all_caps, AlvaNiaListCancelListener.instance);
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only if Bluetooth is already on. Otherwise it starts request 1, unless a child
     * screen is already open, and returns false; the answer arrives in onActivityResult. It
     * expects a non-null default adapter.
     */
    public final boolean ensureBluetoothEnabled() {

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!btAdapter.isEnabled()) {
            if (!modalDisplayed) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(enableBtIntent, 1);
                // Set right after starting the prompt, so a second call before its result returns
                // false without opening another.
                modalDisplayed = true;
            }
            return false;
        } else
            return true;
    }
    
    /**
     * Swipe-to-refresh reloads the paired list, then stops the spinner.
     */
    @Override
    public void onRefresh() {
        refreshPairedDeviceList();
        // The spinner stops at once; the list reaches the observers later through postValue.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Merges bonded modules with the stored list: bonded entries take the stored serial, stored
     * entries take the bonded name, unknown bonded ones are appended. For example, stored [A with
     * serial s1, old name] and bonded [A with new name, B] save [A s1 new name, B] and post [A s1,
     * B].
     */
    public final void refreshPairedDeviceList() {

        Log.i("AlvaNiaListActivity", "refreshPairedDeviceList");
        ArrayList<RadioDevice> pairedDevices = getListOfPairedDevices();

        SharedPrefsManager sharedPrefsManager =  new SharedPrefsManager(this);

        ArrayList<RadioDevice> listBtDevices = sharedPrefsManager.loadAlvaNiaList();

        Log.i("AlvaNiaListActivity", "refreshPairedDeviceList - info found :");
        
        for (RadioDevice rd: listBtDevices){
            Log.i("AlvaNiaListActivity", rd.toJSON().toString());
            
        }
        
        // Maps a stored address to its index in listBtDevices so the second loop can update that
        // entry in place; with duplicate stored addresses the later index wins.
        Dictionary dictBtDevice = new Hashtable();
        
        if (listBtDevices.size() > 0) {
            for (int i = 0; i < listBtDevices.size(); i++) {

                for (int j = 0; j < pairedDevices.size(); j++) {

                    if (listBtDevices.get(i).address.equals(pairedDevices.get(j).address)) {
                        dictBtDevice.put(listBtDevices.get(i).address, i);

                        RadioDevice radioDevice = pairedDevices.get(j);
                        // The bonded entry takes the serial kept in the stored list, so the
                        // displayed list carries it.
                        radioDevice.serial  = listBtDevices.get(i).serial;

                        pairedDevices.set(j, radioDevice);
                    }
                }
            }
        } 

        for (RadioDevice device : pairedDevices) {
            // The demo address is neither added to nor updated in the stored list here.
            if (!device.address.equals(DemoConfig.ADDRESS)){
                // A null lookup means the bonded address is not stored yet, so it is appended;
                // stored entries keep their serial and take the current bonded name.
                if (dictBtDevice.get(device.address) == null){
                    listBtDevices.add(device);
                } else{
                    int index = (Integer) dictBtDevice.get(device.address);
                    RadioDevice d = listBtDevices.get(index);
                    d.name = device.name;
                    
                    listBtDevices.set(index, d);
                }
            }
        }

        sharedPrefsManager.saveAlvaNiaList(listBtDevices);
        // Only the bonded list is posted, so stored devices that are no longer bonded stay saved
        // but are not shown; with Bluetooth off the posted list is empty.
        viewModel.pairedDevices.postValue(pairedDevices);
    }
    
    /**
     * Returns one RadioDevice per bonded device whose name contains "appi" or "bcx" in any case,
     * in no guaranteed order. With Bluetooth off it returns an empty list after
     * ensureBluetoothEnabled may have opened the prompt, and with no adapter at all it throws
     * ExceptionInInitializerError.
     */
    @NonNull
    private ArrayList<RadioDevice> getListOfPairedDevices() {
        Log.i("AlvaNiaListActivity", "getListOfPairedDevices");
        ArrayList<RadioDevice> deviceList;
        // Time to check if bluetooth is still available on this phone and if it is enabled
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            Log.w("AlvaNiaListActivity", "requestStartBluetoothIfNotActivated - Aucun Bluetooth existant");
            throw new ExceptionInInitializerError("Bluetooth doesn't exist");
        }

        Set<BluetoothDevice> pairedDevices = null;
        if (ensureBluetoothEnabled()) {
            Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
            if (bondedDevices.size() > 0) {
                Log.i("AlvaNiaListActivity", "filterPairedAlvaNiaDevices");
                pairedDevices = new HashSet<>();
                for (BluetoothDevice device : bondedDevices) {
                    Log.i("AlvaNiaListActivity", "deviceName = " + device.getName() + " deviceAddress = " + device.getAddress());
                    // Keep only the devices whose name marks them as modules of this app
                    if (device.getName() != null && (device.getName().toLowerCase().contains("appi")
                            || device.getName().toLowerCase().contains("bcx"))) {
                        pairedDevices.add(device);
                    }
                }
            }
        }

        if (pairedDevices == null) {
            pairedDevices = new HashSet<>(); // protect from NullPointerException at initialise property
        }

        deviceList = new ArrayList<>(pairedDevices.size());

        for (BluetoothDevice device : pairedDevices) {
            deviceList.add(new RadioDevice("", device.getName(), device.getAddress()));
        }

        return deviceList;
    }
}
