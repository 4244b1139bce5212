/*
 * Tests the accessory list and the screens it reaches for pairing: the tutorial, the search and
 * the selection of found devices. Each test saves a user with a Safety licence before any launch.
 * It builds paired or found devices through Robolectric's Bluetooth shadows using device() and
 * bond(), and plays back by hand the results of screens the list starts for result. The search
 * ends by itself after a delay, and the selection connects a socket on another thread, so those
 * tests poll with AppHost.waitUntil instead of a single looper idle.
 */
package com.elrivio.appi.appismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.activation.SharedPrefsManager;
import app.alvania.bt.model.RadioDevice;
import app.alvania.bt.model.User;
import app.bluetooth.ui.DetectedDevicesAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** AlvaNiaListActivity: the licence banner, logout, the paired accessories and their pairing. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private AppHost host;
    /**
     * One User object is used per test. Changing licenceType and saving it again changes what the
     * next launch of the list reads.
     */
    private final User user = new User();

    @Before
    public void open() throws Exception {
        host = new AppHost();
        user.name = "Ann";
        user.email = "ann@example.org";
        user.licenceType = User.LicenceCategory.Safety;
        new SharedPrefsManager(host.app).saveUser(user);
    }

    @After
    public void close() {
        host.stop();
    }

    private AlvaNiaListActivity list() {
        return host.launch(AlvaNiaListActivity.class, new Intent(host.app, AlvaNiaListActivity.class));
    }

    @Test
    public void theBannerNamesTheStoredLicence() {
        // Each list() call builds a new activity, so the second launch below reads the NotDefined
        // licence saved after the first.
        AlvaNiaListActivity safety = list();
        assertEquals(safety.getString(R.string.appi_smart_safety_licence_activated), safety.licenceTextView.getText().toString());

        user.licenceType = User.LicenceCategory.NotDefined;
        new SharedPrefsManager(host.app).saveUser(user);
        // With a NotDefined licence the banner is hidden entirely (GONE), not just left empty.
        assertEquals(View.GONE, list().licenceTextView.getVisibility());
    }

    @Test
    public void loggingOutClearsTheStoredEmailAndReturnsToLogin() {
        AlvaNiaListActivity list = list();
        // A RoboMenuItem with the logout id stands for the menu tap. The warning then appears as
        // an AlertDialog and is read through AppHost.dialog.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertEquals(list.getString(R.string.log_out_warning), AppHost.dialog());
        // The positive button clears the stored email to "", starts LoginActivity and finishes the
        // list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", new SharedPrefsManager(host.app).loadUser().email);
        assertEquals(LoginActivity.class.getName(), host.started().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    static BluetoothDevice device(String address, String name) {
        // setName on the device's shadow sets the name the app reads. A null name leaves the
        // device without one.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    static void bond(BluetoothDevice... devices) {
        // Replaces the whole bonded set, so a later call drops any device not passed again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    private static String row(ListView list, int position, View recycled) {
        // Calls the adapter directly. Passing recycled lets a test check how a row is filled when
        // a view from another row is reused.
        View row = list.getAdapter().getView(position, recycled, list);
        return ((TextView) row.findViewById(R.id.appi_com_paired_title)).getText() + " / "
                + ((TextView) row.findViewById(R.id.appi_com_paired_subtitle)).getText();
    }

    @Test
    public void thePairedAccessoriesAreMergedWithTheStoredListAndRefreshedBySwiping() {
        ArrayList<RadioDevice> stored = new ArrayList<>();
        stored.add(new RadioDevice("SN-1", "appi old name", "00:11:22:33:44:01"));
        new SharedPrefsManager(host.app).saveAlvaNiaList(stored);
        // Three devices are bonded, but only one row is expected: 00:11:22:33:44:01, which matches
        // the stored SN-1 entry by address. Its row combines the stored serial with the bonded
        // name. The "headset" device and the unnamed one are left out.
        bond(device("00:11:22:33:44:01", "appi one"), device("00:11:22:33:44:02", "headset"), device("00:11:22:33:44:09", null));
        AlvaNiaListActivity list = list();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.deviceListView.getAdapter().getCount());
        assertEquals("SN-1 / appi one", row(list.deviceListView, 0, null));
        // The new bonded set drops 02 and 09 and adds a BCX-named device, so the refresh must end
        // with two rows.
        bond(device("00:11:22:33:44:01", "appi one"), device("00:11:22:33:44:03", "BCX two"));
        // The indicator is turned on before onRefresh, so the check below shows that the refresh
        // turns it off.
        list.swipeRefreshLayout.setRefreshing(true);
        list.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.deviceListView.getAdapter().getCount());
        // The test does not fix the order of the two rows. It picks the BCX row as the one with an
        // empty serial, since that device was never stored.
        int bcx = ((RadioDevice) list.deviceListView.getAdapter().getItem(0)).serial.isEmpty() ? 0 : 1;
        // A view built for the other row is passed in as recycled, so the BCX row must overwrite
        // both texts. Without a serial, the subtitle shows the device's address.
        View recycled = list.deviceListView.getAdapter().getView(1 - bcx, null, list.deviceListView);
        assertEquals("BCX two / 00:11:22:33:44:03", row(list.deviceListView, bcx, recycled));
        assertTrue(!list.swipeRefreshLayout.isRefreshing());
        // The merged list is saved: the stored entry takes the bonded name "appi one", and the new
        // device follows at index 1.
        ArrayList<RadioDevice> saved = new SharedPrefsManager(host.app).loadAlvaNiaList();
        assertEquals("appi one", saved.get(0).name);
        assertEquals("00:11:22:33:44:03", saved.get(1).address);
    }

    @Test
    public void bluetoothOffIsAskedOnAndARefusalShowsThePopup() {
        // With Bluetooth off when the list launches, it must ask for ACTION_REQUEST_ENABLE for
        // result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AlvaNiaListActivity list = list();
        ShadowActivity.IntentForResult enable = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());

        // A cancelled enable request leads to an OkPopupMessageActivity carrying the
        // activate-Bluetooth message.
        shadowOf(list).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        Intent popup = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(OkPopupMessageActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(list.getString(R.string.popup_message_activate_bt), popup.getStringExtra("message"));
        // Pausing and resuming the list afterwards must not ask again: no further screen is
        // started for result.
        host.controller.pause().resume();
        assertNull(shadowOf(list).getNextStartedActivityForResult());
    }

    @Test
    public void theSearchAsksForBluetoothWhenItIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.launch(SearchAlvaNiaActivity.class, new Intent(host.app, SearchAlvaNiaActivity.class));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.started().getAction());
    }

    @Test
    public void aSelectionWithoutDevicesIgnoresBondChangesAndTheAddButton() {
        SelectDeviceDetectedActivity select = host.launch(SelectDeviceDetectedActivity.class, new Intent(host.app, SelectDeviceDetectedActivity.class));
        // Without a list_device_to_select extra, both the bond broadcast and the add button must
        // leave the screen open.
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:05", "appi five"))
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        select.addButton.performClick();
        assertTrue(!select.isFinishing());
    }

    @Test
    public void addingAnAccessoryGoesThroughTheTutorialTheSearchAndTheSelection() throws Exception {
        AlvaNiaListActivity list = list();
        // The add button first opens the tutorial with request code 9. The tutorial's ready button
        // sets RESULT_OK.
        list.findViewById(R.id.appi_com_list_add_fltbtn).performClick();
        ShadowActivity.IntentForResult tutorial = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(9, tutorial.requestCode);
        PairingTutorialActivity ready = host.launch(PairingTutorialActivity.class, tutorial.intent);
        ready.findViewById(R.id.pairing_tutorial_popup_ready_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ready).getResultCode());

        // The tutorial's RESULT_OK makes the list start the search for result.
        shadowOf(list).receiveResult(tutorial.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult search = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(SearchAlvaNiaActivity.class.getName(), search.intent.getComponent().getClassName());
        // A search result with an empty device list gives the not-found snackbar instead of a
        // selection screen.
        shadowOf(list).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("listdevices", new ArrayList<BluetoothDevice>()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(R.string.appi_com_not_founded), AppHost.snackbar(list));

        ArrayList<BluetoothDevice> found = new ArrayList<>(Arrays.asList(device("00:11:22:33:44:05", "appi five")));
        // One found device leads to the selection screen with request code 3, which carries that
        // single device in list_device_to_select.
        shadowOf(list).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("listdevices", found));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult select = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(3, select.requestCode);
        assertEquals(1, select.intent.getParcelableArrayListExtra("list_device_to_select").size());
    }

    @Test
    public void theSearchKeepsUnbondedAccessoriesAndReturnsThemAfterTwelveSeconds() throws Exception {
        SearchAlvaNiaActivity search = host.launch(SearchAlvaNiaActivity.class, new Intent(host.app, SearchAlvaNiaActivity.class));
        long start = System.currentTimeMillis();
        // Two ACTION_FOUND broadcasts arrive, but only "appi six" is kept. The operate button must
        // read "(1)", and the returned list must start with that device.
        for (BluetoothDevice found : new BluetoothDevice[]{device("00:11:22:33:44:06", "appi six"), device("00:11:22:33:44:07", "phone")})
            host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(search.getString(R.string.operate) + " (1)", search.operateButton.getText().toString());

        // The search finishes without any tap. The 15 s wait covers the roughly twelve seconds,
        // and at least 11 s must have passed.
        AppHost.waitUntilWithin(() -> search.isFinishing(), 15000);
        assertTrue(System.currentTimeMillis() - start >= 11000);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        ArrayList<BluetoothDevice> returned = shadowOf(search).getResultIntent().getParcelableArrayListExtra("listdevices");
        assertEquals("appi six", returned.get(0).getName());
    }

    @Test
    public void theCheckedAccessoriesAreBondedOneAfterAnother() throws Exception {
        BluetoothDevice five = device("00:11:22:33:44:05", "appi five");
        BluetoothDevice six = device("00:11:22:33:44:06", "appi six");
        SelectDeviceDetectedActivity select = host.launch(SelectDeviceDetectedActivity.class, new Intent(host.app, SelectDeviceDetectedActivity.class)
                .putParcelableArrayListExtra("list_device_to_select", new ArrayList<>(Arrays.asList(five, six))));
        // Add starts with the first checked device by opening a socket on another thread. The test
        // waits until that socket reports connected.
        select.addButton.performClick();
        AppHost.waitUntil(() -> select.bluetoothSocket != null && select.bluetoothSocket.isConnected());

        // BOND_NONE for the first device is reported as a pairing-failed snackbar naming "appi
        // five", and both buttons are enabled again.
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, five)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        AppHost.waitUntil(() -> AppHost.snackbar(select) != null);
        assertEquals(String.format(select.getString(R.string.error_device_pairing_failed), "appi five"), AppHost.snackbar(select));
        assertTrue(select.addButton.isEnabled() && select.cancelButton.isEnabled());
        // BOND_BONDED for the first device moves the queue on, leaving six at its head.
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, five)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(six.getAddress(), select.pendingDevices.peek().getAddress());
    }

    @Test
    public void theSelectionEndsWhenTheLastAccessoryIsBonded() throws Exception {
        BluetoothDevice five = device("00:11:22:33:44:05", "appi five");
        SelectDeviceDetectedActivity select = host.launch(SelectDeviceDetectedActivity.class, new Intent(host.app, SelectDeviceDetectedActivity.class)
                .putParcelableArrayListExtra("list_device_to_select", new ArrayList<>(Arrays.asList(five))));
        select.addButton.performClick();
        AppHost.waitUntil(() -> select.bluetoothSocket != null && select.bluetoothSocket.isConnected());
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, five)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // When the only device is bonded, the selection ends with RESULT_OK.
        AppHost.waitUntil(select::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
    }

    @Test
    public void anUncheckedRowIsLeftOutAndASocketFailureEndsTheSelection() throws Exception {
        BluetoothDevice five = device("00:11:22:33:44:05", "appi five");
        SelectDeviceDetectedActivity select = host.launch(SelectDeviceDetectedActivity.class, new Intent(host.app, SelectDeviceDetectedActivity.class)
                .putParcelableArrayListExtra("list_device_to_select", new ArrayList<>(Arrays.asList(five, device("00:11:22:33:44:06", "appi six")))));
        DetectedDevicesAdapter adapter = select.deviceAdapter;
        // Row 1 is built from row 0's view. Unchecking its box must change only position 1 in
        // checkedStates, with position 0 still checked.
        View first = adapter.getView(0, null, select.deviceList);
        View second = adapter.getView(1, first, select.deviceList);
        ((android.widget.CheckBox) second.findViewById(R.id.appi_com_detect_chk)).setChecked(false);
        assertTrue(adapter.checkedStates[0]);
        assertTrue(!adapter.checkedStates[1]);

        // A socket for five is opened and closed before add is pressed. The selection must then
        // finish with pendingDevices holding one entry.
        five.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
        select.addButton.performClick();
        AppHost.waitUntil(select::isFinishing);
        assertEquals(1, select.pendingDevices.size());
    }
}
