package app.settings.viewmodel;

import b.n.p;
import b.n.x;

/**
 * Holds the location and auto-connect toggles, both off by default.
 */
public class ToggleViewModel extends x {

	public p<Boolean> locationEnabled;
	public p<Boolean> autoConnect;

	/**
	 * The getters return the writable type, so callers can change the value directly.
	 */
	public p<Boolean> getAutoConnect() {
		if (autoConnect == null) {
			autoConnect = new p<>(false);
		}

		return autoConnect;
	}

	public p<Boolean> getLocationEnabled() {
		if (locationEnabled == null) {
			locationEnabled = new p<>(false);
		}

		return locationEnabled;
	}

	/**
	 * Call the matching getter first; otherwise the field is still null.
	 */
	public void setAutoConnect(boolean value) {
		this.autoConnect.j(value);
	}

	public void setLocationEnabled(boolean value) {
		this.locationEnabled.j(value);
	}
}
