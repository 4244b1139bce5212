package app.settings.viewmodel;

import androidx.lifecycle.LiveData;

import b.n.p;
import b.n.x;

/**
 * Connection progress state; each field is created lazily by its getter with a default value.
 */
public class StatusViewModel extends x {
	public p<String> lastError;
	public p<String> message;
	public p<Boolean> discovering;
	public p<Boolean> paired;
	public p<Boolean> scanning;
	public p<Boolean> connecting;
	public p<Integer> count;

	public LiveData<Boolean> getConnecting() {
		if (connecting == null) {
			connecting = new p<>(false);
		}

		return connecting;
	}

	public LiveData<Boolean> getScanning() {
		if (scanning == null) {
			scanning = new p<>(false);
		}

		return scanning;
	}

	public LiveData<Boolean> getPaired() {
		if (paired == null) {
			paired = new p<>(false);
		}

		return paired;
	}

	public LiveData<Boolean> getDiscovering() {
		if (discovering == null) {
			discovering = new p<>(false);
		}

		return discovering;
	}

	public LiveData<String> getMessage() {
		if (message == null) {
			// Message and last error start as empty strings rather than null, so observers can
			// read them without a null check.
			message = new p<>("");
		}

		return message;
	}

	public LiveData<String> getLastError() {
		if (lastError == null) {
			lastError = new p<>("");
		}

		return lastError;
	}

	public LiveData<Integer> getCount() {
		if (count == null) {
			// The count starts at 1, not 0.
			count = new p<>(1);
		}

		return count;
	}

	/**
	 * These setters need the matching getter to have run first, because the field is null until
	 * then.
	 */
	public void setConnecting(boolean value) {
		this.connecting.j(value);
	}

	public void setScanning(boolean value) {
		this.scanning.j(value);
	}

	public void setPaired(boolean value) {
		this.paired.j(value);
	}

	public void setDiscovering(boolean value) {
		this.discovering.j(value);
	}
}
