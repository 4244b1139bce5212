package app.settings.viewmodel;

import android.bluetooth.BluetoothDevice;

import app.alvania.bt.model.RadioDevice;

import b.n.p;
import b.n.x;

import java.util.ArrayList;

/**
 * Holds the device lists shown on the Bluetooth screens.
 */
public class DeviceListViewModel extends x {

	public p<ArrayList<RadioDevice>> pairedDevices;
	public p<RadioDevice> selectedDevice;
	public p<ArrayList<BluetoothDevice>> detectedDevices;

	public DeviceListViewModel() {
		// Only the selected device is created here, with no initial value; both lists stay null
		// until assigned.
		selectedDevice = new p<>();
	}

}
