/*
 * Holds the device lists and the chosen device as LiveData for device selection. Only
 * selectedDevice is created here; the two list holders stay null until assigned.
 */
package app.settings.viewmodel;

import android.bluetooth.BluetoothDevice;

import app.alvania.bt.model.RadioDevice;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

public class DeviceListViewModel extends ViewModel {

	public MutableLiveData<ArrayList<RadioDevice>> pairedDevices;
	public MutableLiveData<RadioDevice> selectedDevice;
	public MutableLiveData<ArrayList<BluetoothDevice>> detectedDevices;

	public DeviceListViewModel() {
		selectedDevice = new MutableLiveData<>();
	}

}
