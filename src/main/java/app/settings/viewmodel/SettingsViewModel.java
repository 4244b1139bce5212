package app.settings.viewmodel;

import androidx.lifecycle.LiveData;

import b.n.p;
import b.n.x;

/**
 * Holds the settings screen state; each field starts null and is created on first call of its
 * getter with a default value.
 */
public class SettingsViewModel extends x {

	/**
	 * Fields with no getter below are never created here and stay null unless assigned from
	 * outside.
	 */
	public p<Integer> selectedChannel;
	public p<VoxMode> mode;

	public p<Boolean> autoAccept;
	public p<Boolean> selectChannelFlag;
	public p<Boolean> sidetoneFlag;
	public p<Boolean> privatePublicFlag;
	public p<Boolean> ecoEnabled;
	public p<Boolean> voxEnabled;
	public p<Boolean> ptiEnabled;

	public p<ConnectionState> connectionMe;
	public p<ConnectionState> connectionDevice;
	public p<ConnectionState> connectionPeer;

	public p<Integer> level;
	public p<Integer> volumeLevel;
	public p<Integer> volumeLevelMax;
	public p<Integer> channel;
	public p<Boolean> muted;
	public p<Boolean> beepEnabled;
	public p<Boolean> generalEnabled;
	public p<Boolean> sidetone;
	public p<Boolean> privateMode;
	public p<Boolean> ptiActive;

	/**
	 * Every setter writes into a field that only its getter creates, so the matching getter must
	 * have run first or the call throws a NullPointerException.
	 */
	public void setGeneralEnabled(boolean value) {
		generalEnabled.j(value);
	}

	public void setSidetone(boolean value) {
		sidetone.j(value);
	}

	public void setBeepEnabled(boolean value) {
		beepEnabled.j(value);
	}

	/**
	 * The level starts at 1, while channel, selected channel and volume start at 0.
	 */
	public LiveData<Integer> getLevel() {
		if (level == null) {
			level = new p<>(1);
		}
		return level;
	}

	public LiveData<SettingsViewModel.VoxMode> getMode() {
		if (mode == null) {
			// The mode starts at GENERAL, the first constant of VoxMode.
			mode = new p<>(VoxMode.GENERAL);
		}

		return mode;
	}

	public LiveData<Boolean> getAutoAccept() {
		if (autoAccept == null) {
			autoAccept = new p<>(false);
		}

		return autoAccept;
	}

	public LiveData<Boolean> getMuted() {
		if (muted == null) {
			muted = new p<>(false);
		}

		return muted;
	}

	public LiveData<Boolean> getGeneralEnabled() {
		if (generalEnabled == null) {
			// The general setting starts enabled; every other flag here starts false.
			generalEnabled = new p<>(true);
		}

		return generalEnabled;
	}

	public LiveData<Boolean> getSidetone() {
		if (sidetone == null) {
			sidetone = new p<>(false);
		}

		return sidetone;
	}

	public LiveData<Boolean> getBeepEnabled() {
		if (beepEnabled == null) {
			beepEnabled = new p<>(false);
		}

		return beepEnabled;
	}

	public LiveData<Boolean> getPrivateMode() {
		if (privateMode == null) {
			privateMode = new p<>(false);
		}

		return privateMode;
	}

	public LiveData<Boolean> getEcoEnabled() {
		if (ecoEnabled == null) {
			ecoEnabled = new p<>(false);
		}

		return ecoEnabled;
	}

	public LiveData<Boolean> getVoxEnabled() {
		if (voxEnabled == null) {
			voxEnabled = new p<>(false);
		}

		return voxEnabled;
	}

	public LiveData<Boolean> getPtiEnabled() {
		if (ptiEnabled == null) {
			ptiEnabled = new p<>(false);
		}

		return ptiEnabled;
	}

	//region Connection setting

	public LiveData<ConnectionState> getConnectionMe() {
		if (connectionMe == null) {
			// All three connection states start as Disconnected, never Me, until a setter or
			// outside code changes them.
			connectionMe = new p<>(ConnectionState.Disconnected);
		}

		return connectionMe;
	}

	public LiveData<ConnectionState> getConnectionDevice() {
		if (connectionDevice == null) {
			connectionDevice = new p<>(ConnectionState.Disconnected);
		}

		return connectionDevice;
	}

	public LiveData<ConnectionState> getConnectionPeer() {
		if (connectionPeer == null) {
			connectionPeer = new p<>(ConnectionState.Disconnected);
		}

		return connectionPeer;
	}

	//endregion

	public LiveData<Integer> getSelectedChannel() {
		if (selectedChannel == null) {
			selectedChannel = new p<>(0);
		}

		return selectedChannel;
	}

	public LiveData<Integer> getVolumeLevel() {
		if (volumeLevel == null) {
			volumeLevel = new p<>(0);
		}
		return volumeLevel;
	}

	public LiveData<Integer> getChannel() {
		if (channel == null) {
			channel = new p<>(0);
		}

		return channel;
	}

	public void setLevel(int value) {
		level.j(value);
	}

	public void setAutoAccept(boolean value) {
		autoAccept.j(value);
	}

	public void setMuted(boolean value) {
		muted.j(value);
	}

	public void setPrivateMode(boolean value) {
		privateMode.j(value);
	}

	public void setSelectedChannel(int value) {
		selectedChannel.j(value);
	}

	public void setVolumeLevel(int value) {
		volumeLevel.j(value);
	}

	public void setChannel(int value) {
		channel.j(value);
	}

	//region VoxMode enum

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
