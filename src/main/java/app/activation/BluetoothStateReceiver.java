/*
 * Turns Bluetooth system broadcasts into callbacks on three optional listeners. Adapter power
 * changes become `AdapterState` values and bond changes become `BondState` values. Discovered
 * devices are filtered and added to a `SearchAlvaNiaActivity`'s found-device map, and its button
 * is refreshed. A listener left null means that kind of event is dropped. Each intent carries one
 * action, so at most one of the three blocks acts on it.
 */
package app.activation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elrivio.appi.appismart.R;
import com.elrivio.appi.appismart.SearchAlvaNiaActivity;

import java.util.Locale;

public class BluetoothStateReceiver extends BroadcastReceiver {

    public AdapterStateListener adapterListener;

    public DeviceFoundListener deviceListener;

    public BondStateListener bondListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra gives -1, which matches no case, so nothing is reported; any other
            // state is ignored the same way.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    if (adapterListener != null) {
                        adapterListener.onAdapterStateChanged(AdapterState.ON);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    if (adapterListener != null) {
                        adapterListener.onAdapterStateChanged(AdapterState.TURNING_ON);
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    if (adapterListener != null) {
                        adapterListener.onAdapterStateChanged(AdapterState.TURNING_OFF);
                    }
                    break;
                case BluetoothAdapter.STATE_OFF:
                    if (adapterListener != null) {
                        adapterListener.onAdapterStateChanged(AdapterState.OFF);
                    }
                    break;
            }
        }

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Assumes the found intent always carries a device; a null name is simply logged as
            // "null".
            Log.i("BtBroadcastReceiver","onReceive - DEVICE FOUND : name = " + device.getName() + " address = " + device.getAddress());
            if (deviceListener != null) {
                // deviceListener must be a SearchAlvaNiaActivity. The interface declares nothing,
                // so the cast is what reaches foundDevices and operateButton.
                SearchAlvaNiaActivity activity = (SearchAlvaNiaActivity) deviceListener;
                // A device qualifies only if its name is non-null, it is not bonded and its
                // lower-cased name contains "appi" or "bcx". For example, "APPI-7" qualifies and
                // "Phone" does not. A bonded "APPI-7" is skipped.
                if (device.getName() != null && device.getBondState() == BluetoothDevice.BOND_NONE && (device.getName().toLowerCase().contains("appi") ||
                            device.getName().toLowerCase().contains("bcx"))) {
                    // The map is keyed by name, so a second device with the same name but another
                    // address is ignored.
                    activity.foundDevices.putIfAbsent(device.getName(), device);
                    if (!activity.foundDevices.isEmpty()) {
                        activity.operateButton.setEnabled(true);
                        // The button shows the operate label and the device count; with two
                        // devices it reads "<label> (2)".
                        activity.operateButton.setText(String.format(Locale.getDefault(), "%s (%d)",
                                activity.getResources().getText(R.string.operate), activity.foundDevices.size()));
                    }
                }
            }
        }

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing extra again gives -1 and is ignored.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

            switch (state) {
                case BluetoothDevice.BOND_BONDING:
                    if (bondListener != null) {
                        bondListener.onBondStateChanged(device, BondState.BONDING);
                    }
                    break;
                case BluetoothDevice.BOND_BONDED:
                    if (bondListener != null) {
                        bondListener.onBondStateChanged(device, BondState.BONDED);
                    }
                    break;
                case BluetoothDevice.BOND_NONE:
                    if (bondListener != null) {
                        bondListener.onBondStateChanged(device, BondState.NONE);
                    }
                    break;
            }
        }
    }

    /**
     * Implemented by whoever sets `adapterListener`; it is called on the receiver's thread for
     * each of the four states.
     */
    public interface AdapterStateListener {
        void onAdapterStateChanged(AdapterState state);
    }

    public interface BondStateListener {
        void onBondStateChanged(BluetoothDevice device, BondState bondState);
    }

    public interface DeviceFoundListener {

    }

    /**
     * Each value stands for the `BluetoothAdapter` state constant with the same name.
     */
    public enum AdapterState {
        TURNING_ON,
        ON,
        TURNING_OFF,
        OFF
    }

    /**
     * Each value stands for the matching `BluetoothDevice` bond constant.
     */
    public enum BondState {
        NONE,
        BONDING,
        BONDED
    }
}
