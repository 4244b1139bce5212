package app.settings.viewmodel;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Connection progress state; each field is created lazily by its getter with a default value.
 */
public class StatusViewModel extends ViewModel {
	public MutableLiveData<String> lastError;
	public MutableLiveData<String> message;
	public MutableLiveData<Boolean> discovering;
	public MutableLiveData<Boolean> paired;
	public MutableLiveData<Boolean> scanning;
	public MutableLiveData<Boolean> connecting;
	public MutableLiveData<Integer> count;

	public LiveData<Boolean> getConnecting() {
		if (connecting == null) {
			connecting = new MutableLiveData<>(false);
		}

		return connecting;
	}

	public LiveData<Boolean> getScanning() {
		if (scanning == null) {
			scanning = new MutableLiveData<>(false);
		}

		return scanning;
	}

	public LiveData<Boolean> getPaired() {
		if (paired == null) {
			paired = new MutableLiveData<>(false);
		}

		return paired;
	}

	public LiveData<Boolean> getDiscovering() {
		if (discovering == null) {
			discovering = new MutableLiveData<>(false);
		}

		return discovering;
	}

	public LiveData<String> getMessage() {
		if (message == null) {
			// Message and last error start as empty strings rather than null, so observers can
			// read them without a null check.
			message = new MutableLiveData<>("");
		}

		return message;
	}

	public LiveData<String> getLastError() {
		if (lastError == null) {
			lastError = new MutableLiveData<>("");
		}

		return lastError;
	}

	public LiveData<Integer> getCount() {
		if (count == null) {
			// The count starts at 1, not 0.
			count = new MutableLiveData<>(1);
		}

		return count;
	}

	/**
	 * These setters need the matching getter to have run first, because the field is null until
	 * then.
	 */
	public void setConnecting(boolean value) {
		this.connecting.setValue(value);
	}

	public void setScanning(boolean value) {
		this.scanning.setValue(value);
	}

	public void setPaired(boolean value) {
		this.paired.setValue(value);
	}

	public void setDiscovering(boolean value) {
		this.discovering.setValue(value);
	}
}
