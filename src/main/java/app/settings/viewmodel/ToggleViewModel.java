package app.settings.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds the location and auto-connect toggles, both off by default.
 */
public class ToggleViewModel extends ViewModel {

	public MutableLiveData<Boolean> locationEnabled;
	public MutableLiveData<Boolean> autoConnect;

	/**
	 * The getters return the writable type, so callers can change the value directly.
	 */
	public MutableLiveData<Boolean> getAutoConnect() {
		if (autoConnect == null) {
			autoConnect = new MutableLiveData<>(false);
		}

		return autoConnect;
	}

	public MutableLiveData<Boolean> getLocationEnabled() {
		if (locationEnabled == null) {
			locationEnabled = new MutableLiveData<>(false);
		}

		return locationEnabled;
	}

	/**
	 * Call the matching getter first; otherwise the field is still null.
	 */
	public void setAutoConnect(boolean value) {
		this.autoConnect.setValue(value);
	}

	public void setLocationEnabled(boolean value) {
		this.locationEnabled.setValue(value);
	}
}
