package app.activation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;
import android.util.Log;

import app.bt.contract.ReadCallback;

/**
 * Phone calls through the platform: call audio on the Bluetooth headset, a call placed to a
 * number, the ringing call answered and the current call ended through TelecomManager.
 */
public class CallManager implements ReadCallback {
    public Context context;

    public CallManager(Context context) {
        this.context = context;
    }

    /**
     * Routes call audio to the headset (Bluetooth SCO) when on, back to the phone when off.
     */
    public void setBluetoothMode(boolean on) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return;
        if (on) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public void makeCall(Context context, String number) {
        Log.i("CallManager", "makeCall " + number);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @SuppressLint("MissingPermission")
    public void answerCall() {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            telecomManager.acceptRingingCall();
    }

    @SuppressLint("MissingPermission")
    public void endCall(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            telecomManager.endCall();
        setBluetoothMode(false);
    }
}
