package app.settings.viewmodel;

import androidx.lifecycle.MutableLiveData;

public class ViewStateHolder {
	public MutableLiveData<Boolean> enabledFlag;
	public MutableLiveData<Boolean> visibleFlag;
	public MutableLiveData<String> message;
	public MutableLiveData<Boolean> loading;

	/**
	 * Message and loading start with no value; the two flags start false.
	 */
	public ViewStateHolder() {
		message = new MutableLiveData<>();
		loading = new MutableLiveData<>();
		enabledFlag = new MutableLiveData<>(false);
		visibleFlag = new MutableLiveData<>(false);
	}
}
