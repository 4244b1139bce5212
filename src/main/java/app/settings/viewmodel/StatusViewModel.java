/*
 * Getters return read-only LiveData, and the setters write to the same holders. Each setter
 * therefore needs its getter to have run first. Only the four alert flags have setters. Group
 * name, e-mail address and protection type can only change through their public fields.
 */
package app.settings.viewmodel;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Protection configuration screen state; each field is created lazily by its getter with a
 * default value.
 */
public class StatusViewModel extends ViewModel {
	public MutableLiveData<String> groupName;
	public MutableLiveData<String> emailAddress;
	public MutableLiveData<Boolean> beepToCallActivated;
	public MutableLiveData<Boolean> smsAlertActivated;
	public MutableLiveData<Boolean> phoneAlertActivated;
	public MutableLiveData<Boolean> emailAlertActivated;
	public MutableLiveData<Integer> protectionType;

	/**
	 * All four alert flags start false until a setter turns them on.
	 */
	public LiveData<Boolean> getEmailAlertActivated() {
		if (emailAlertActivated == null) {
			emailAlertActivated = new MutableLiveData<>(false);
		}

		return emailAlertActivated;
	}

	public LiveData<Boolean> getPhoneAlertActivated() {
		if (phoneAlertActivated == null) {
			phoneAlertActivated = new MutableLiveData<>(false);
		}

		return phoneAlertActivated;
	}

	public LiveData<Boolean> getSmsAlertActivated() {
		if (smsAlertActivated == null) {
			smsAlertActivated = new MutableLiveData<>(false);
		}

		return smsAlertActivated;
	}

	public LiveData<Boolean> getBeepToCallActivated() {
		if (beepToCallActivated == null) {
			beepToCallActivated = new MutableLiveData<>(false);
		}

		return beepToCallActivated;
	}

	public LiveData<String> getEmailAddress() {
		if (emailAddress == null) {
			// E-mail address and group name start as empty strings rather than null, so observers can
			// read them without a null check.
			emailAddress = new MutableLiveData<>("");
		}

		return emailAddress;
	}

	public LiveData<String> getGroupName() {
		if (groupName == null) {
			groupName = new MutableLiveData<>("");
		}

		return groupName;
	}

	public LiveData<Integer> getProtectionType() {
		if (protectionType == null) {
			// The protection type starts at 1, not 0.
			protectionType = new MutableLiveData<>(1);
		}

		return protectionType;
	}

	public void setEmailAlertActivated(boolean value) {
		// Writes through setValue, so this must run on the main thread after
		// getEmailAlertActivated has created the holder; the other three setters work the same
		// way.
		this.emailAlertActivated.setValue(value);
	}

	public void setPhoneAlertActivated(boolean value) {
		this.phoneAlertActivated.setValue(value);
	}

	public void setSmsAlertActivated(boolean value) {
		this.smsAlertActivated.setValue(value);
	}

	public void setBeepToCallActivated(boolean value) {
		this.beepToCallActivated.setValue(value);
	}
}
