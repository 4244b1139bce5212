package app.settings.viewmodel;

import androidx.lifecycle.MutableLiveData;

public class ViewStateHolder {
	public MutableLiveData<Boolean> locked;
	public MutableLiveData<Boolean> activationAccepted;
	public MutableLiveData<String> activationCode;
	public MutableLiveData<Boolean> noActivationCode;

	/**
	 * The activation code and noActivationCode start with no value; the two flags start false.
	 */
	public ViewStateHolder() {
		activationCode = new MutableLiveData<>();
		noActivationCode = new MutableLiveData<>();
		locked = new MutableLiveData<>(false);
		activationAccepted = new MutableLiveData<>(false);
	}
}
