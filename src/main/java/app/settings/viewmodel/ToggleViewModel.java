/*
 * Holds loading and transfer-mode flags, each created false by its getter. The getters return the
 * mutable holders themselves. Each setter needs its getter to have run first, or the field is
 * still null.
 */
package app.settings.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ToggleViewModel extends ViewModel {

	public MutableLiveData<Boolean> transferMode;
	public MutableLiveData<Boolean> loading;

	public MutableLiveData<Boolean> getLoading() {
		if (loading == null) {
			loading = new MutableLiveData<>(false);
		}

		return loading;
	}

	public MutableLiveData<Boolean> getTransferMode() {
		if (transferMode == null) {
			transferMode = new MutableLiveData<>(false);
		}

		return transferMode;
	}

	public void setLoading(boolean value) {
		this.loading.setValue(value);
	}

	public void setTransferMode(boolean value) {
		this.transferMode.setValue(value);
	}
}
