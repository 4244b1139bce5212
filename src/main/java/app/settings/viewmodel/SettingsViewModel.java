/*
 * Holds intercom settings and status as LiveData for the settings screens. Most holders are
 * created lazily by their getter with a default value. A plain setter therefore needs its getter
 * to have run first, or it writes to a null field. setDuplexState is the exception, as it calls
 * its getter itself. Getters hand out read-only LiveData, while writes go through setters or the
 * public fields. Several fields, such as the intercom alerts, battery level and push-to-talk
 * state, have no getter or setter here and stay null unless assigned from outside.
 */
package app.settings.viewmodel;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SettingsViewModel extends ViewModel {

	public MutableLiveData<Integer> selectedChannel;
	public MutableLiveData<VoxMode> screen;

	public MutableLiveData<Boolean> autoAccept;
	public MutableLiveData<Boolean> selectChannelFlag;
	public MutableLiveData<Boolean> sidetoneFlag;
	public MutableLiveData<Boolean> privatePublicFlag;
	public MutableLiveData<Boolean> ecoEnabled;
	public MutableLiveData<Boolean> voxEnabled;
	public MutableLiveData<Boolean> ptiEnabled;

	/**
	 * Rank connection states default to Disconnected, not to Me, the first constant of
	 * ConnectionState.
	 */
	public MutableLiveData<ConnectionState> rank1State;
	public MutableLiveData<ConnectionState> rank2State;
	public MutableLiveData<ConnectionState> rank3State;

	public MutableLiveData<Integer> voxLevel;
	public MutableLiveData<Integer> volumeLevel;
	public MutableLiveData<Integer> volumeLevelMax;
	public MutableLiveData<Integer> channel;
	public MutableLiveData<Boolean> connected;
	public MutableLiveData<Boolean> beepEnabled;
	public MutableLiveData<Boolean> generalEnabled;
	public MutableLiveData<Integer> sidetone;
	public MutableLiveData<Boolean> publicMode;
	public MutableLiveData<Boolean> ptiActive;
	/** Alert state of each rank, of each intercom */
	public MutableLiveData<Boolean> rank1Alert;
	public MutableLiveData<Boolean> rank2Alert;
	public MutableLiveData<Boolean> rank3Alert;
	public MutableLiveData<Boolean> intercom1Alert;
	public MutableLiveData<Boolean> intercom2Alert;
	public MutableLiveData<Boolean> intercom3Alert;
	/** Battery level 0 to 4, 5 while charging */
	public MutableLiveData<Integer> batteryLevel;
	/** Push-to-talk pressed */
	public MutableLiveData<Boolean> pttState;
	public MutableLiveData<Boolean> duplexEnabled;

	/**
	 * Plain setters write straight to the field. If getGeneralEnabled has not run yet,
	 * generalEnabled is still null here.
	 */
	public void setGeneralEnabled(boolean value) {
		generalEnabled.setValue(value);
	}

	public void setSidetone(int value) {
		sidetone.setValue(value);
	}

	public void setBeepEnabled(boolean value) {
		beepEnabled.setValue(value);
	}

	/**
	 * The vox level starts at 1, while channel, selected channel and volume start at 0.
	 */
	public LiveData<Integer> getVoxLevel() {
		if (voxLevel == null) {
			voxLevel = new MutableLiveData<>(1);
		}
		return voxLevel;
	}

	public LiveData<SettingsViewModel.VoxMode> getScreen() {
		if (screen == null) {
			// The screen starts at GENERAL, the first constant of VoxMode.
			screen = new MutableLiveData<>(VoxMode.GENERAL);
		}

		return screen;
	}

	public LiveData<Boolean> getAutoAccept() {
		if (autoAccept == null) {
			autoAccept = new MutableLiveData<>(false);
		}

		return autoAccept;
	}

	public LiveData<Boolean> getConnected() {
		if (connected == null) {
			connected = new MutableLiveData<>(false);
		}

		return connected;
	}

	public LiveData<Boolean> getGeneralEnabled() {
		if (generalEnabled == null) {
			// The only Boolean holder here whose default is true; every other lazily created flag
			// starts false.
			generalEnabled = new MutableLiveData<>(true);
		}

		return generalEnabled;
	}

	public LiveData<Integer> getSidetone() {
		if (sidetone == null) {
			sidetone = new MutableLiveData<>(0);
		}

		return sidetone;
	}

	public LiveData<Boolean> getBeepEnabled() {
		if (beepEnabled == null) {
			beepEnabled = new MutableLiveData<>(false);
		}

		return beepEnabled;
	}

	public LiveData<Boolean> getPublicMode() {
		if (publicMode == null) {
			publicMode = new MutableLiveData<>(false);
		}

		return publicMode;
	}

	public LiveData<Boolean> getEcoEnabled() {
		if (ecoEnabled == null) {
			ecoEnabled = new MutableLiveData<>(false);
		}

		return ecoEnabled;
	}

	public LiveData<Boolean> getVoxEnabled() {
		if (voxEnabled == null) {
			voxEnabled = new MutableLiveData<>(false);
		}

		return voxEnabled;
	}

	public LiveData<Boolean> getPtiEnabled() {
		if (ptiEnabled == null) {
			ptiEnabled = new MutableLiveData<>(false);
		}

		return ptiEnabled;
	}

	//region Connection setting

	public LiveData<ConnectionState> getRank1State() {
		if (rank1State == null) {
			rank1State = new MutableLiveData<>(ConnectionState.Disconnected);
		}

		return rank1State;
	}

	public LiveData<ConnectionState> getRank2State() {
		if (rank2State == null) {
			rank2State = new MutableLiveData<>(ConnectionState.Disconnected);
		}

		return rank2State;
	}

	public LiveData<ConnectionState> getRank3State() {
		if (rank3State == null) {
			rank3State = new MutableLiveData<>(ConnectionState.Disconnected);
		}

		return rank3State;
	}

	//endregion

	public LiveData<Integer> getSelectedChannel() {
		if (selectedChannel == null) {
			selectedChannel = new MutableLiveData<>(0);
		}

		return selectedChannel;
	}

	public LiveData<Integer> getVolumeLevel() {
		if (volumeLevel == null) {
			volumeLevel = new MutableLiveData<>(0);
		}
		return volumeLevel;
	}

	public LiveData<Integer> getChannel() {
		if (channel == null) {
			channel = new MutableLiveData<>(0);
		}

		return channel;
	}

	public void setVoxLevel(int value) {
		// setValue is the main-thread LiveData setter, so these setters must be called on the main
		// thread.
		voxLevel.setValue(value);
	}

	public void setAutoAccept(boolean value) {
		autoAccept.setValue(value);
	}

	public void setConnected(boolean value) {
		connected.setValue(value);
	}

	public void setPublicMode(boolean value) {
		publicMode.setValue(value);
	}

	public void setSelectedChannel(int value) {
		selectedChannel.setValue(value);
	}

	public void setVolumeLevel(int value) {
		volumeLevel.setValue(value);
	}

	public void setChannel(int value) {
		channel.setValue(value);
	}

	//region VoxMode enum

	public LiveData<Boolean> getRank1Alert() {
		if (rank1Alert == null) {
			rank1Alert = new MutableLiveData<>(false);
		}
		return rank1Alert;
	}

	public LiveData<Boolean> getRank2Alert() {
		if (rank2Alert == null) {
			rank2Alert = new MutableLiveData<>(false);
		}
		return rank2Alert;
	}

	public LiveData<Boolean> getRank3Alert() {
		if (rank3Alert == null) {
			rank3Alert = new MutableLiveData<>(false);
		}
		return rank3Alert;
	}

	public LiveData<Boolean> getDuplexEnabled() {
		if (duplexEnabled == null) {
			duplexEnabled = new MutableLiveData<>(false);
		}
		return duplexEnabled;
	}

	public void setDuplexState(boolean value) {
		// Calling the getter first creates the holder if needed, so this setter, unlike the
		// others, works before anything has observed duplex state.
		getDuplexEnabled();
		duplexEnabled.setValue(value);
	}

	public void setEcoEnabled(boolean value) {
		ecoEnabled.setValue(value);
	}

	public void setPtiEnabled(boolean value) {
		ptiEnabled.setValue(value);
	}

	/**
	 * Names the settings pages the screen holder switches between; GENERAL is the default page.
	 */
	public enum VoxMode {
		GENERAL,
		AUTOACCEPTCALL,
		SELECTCHANNEL,
		SIDETONE,
		PRIVATEPUBLIC,
		VOX,
		ECO,
		BEEP,
		PTI
	}

	//endregion

	//region ConnectionState enum

	public enum ConnectionState {
		Me,
		Disconnected,
		Level1,
		Level2,
		Level3,
		Level4
	}

	//endregion
}
