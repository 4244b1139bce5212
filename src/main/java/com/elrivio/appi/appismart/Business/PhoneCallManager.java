package com.elrivio.appi.appismart.Business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.activation.CallStateMonitor;

/**
 * This class is used to inform {@link CallStateMonitor} instance that a change
 * on the state of a phone call occurred.
 * <br>For further details see {@link BroadcastReceiver}
 */
public class PhoneCallManager extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PhoneCallManager", "onReceive - " + intent.getAction());

        // Holding the monitor's lock keeps the listener check and the state update together.
        // Broadcasts that arrive while no listener is set are dropped.
        CallStateMonitor monitor = CallStateMonitor.instance;
        synchronized (monitor){
            if (monitor.listener != null) {
                // For an outgoing call only the dialled number is stored. The call state itself
                // arrives in a separate phone-state broadcast.
                if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                    //récupération du numero de téléphone pour un appel sortant
                    CallStateMonitor.callNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
                } else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    //récupération de l'état du téléphone
                    String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                    Log.i("PhoneCallObservable", "onReceive - " + state);
                    //numero de téléphone pour un appel entrant
                    String number = intent.getExtras().getString("incoming_number");

                    // Maps the broadcast's state string to the matching TelephonyManager
                    // CALL_STATE_* value. Any other string yields 0, which is the same value as
                    // CALL_STATE_IDLE.
                    int mobileCallState = state.equals(TelephonyManager.EXTRA_STATE_IDLE) ?
                            TelephonyManager.CALL_STATE_IDLE :
                            state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ?
                                    TelephonyManager.CALL_STATE_OFFHOOK :
                                    state.equals(TelephonyManager.EXTRA_STATE_RINGING) ?
                                            TelephonyManager.CALL_STATE_RINGING : 0;


                    // number is null when the broadcast carries no incoming_number extra.
                    monitor.setCallState(mobileCallState, number);


                }
            }
        }
    }
}
