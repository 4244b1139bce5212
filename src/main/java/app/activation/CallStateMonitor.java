/*
 * Turns telephony call-state changes into updates on the dashboard activity's call flags, and
 * decides on an incoming ring whether to auto-answer over Bluetooth. The state is kept in static
 * fields, so every instance, including the shared one in instance, sees the same previous state,
 * time, number and direction. setCallState compares each new state with the stored one and
 * classifies the transition as missed, incoming answered or ended, outgoing started or ended, or
 * ringing. Only after that does it store the new state. The flags change only once listener has
 * been set to the activity.
 */
package app.activation;

import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import app.settings.viewmodel.SettingsViewModel;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

import java.util.Date;
import java.util.Observable;

public class CallStateMonitor extends Observable {
    /**
     * Starts at 0, which is TelephonyManager.CALL_STATE_IDLE, so a first IDLE report counts as no
     * change and is ignored.
     */
    public static int callState = 0;
    public static Date callTime;
    public static String callNumber;
    /**
     * Set true on RINGING and false on an OFFHOOK that did not follow RINGING. It decides whether
     * an IDLE reached from OFFHOOK is an ended incoming call or an ended outgoing one.
     */
    public static boolean incomingCall;
    public static CallStateMonitor instance = new CallStateMonitor();
    /**
     * The field shares its name with the nested interface. Whatever is assigned must be an
     * AlvaNiaDashboardActivity, or every cast below throws ClassCastException.
     */
    public CallListener listener;

    public void setCallState(int state, String number) {
        // Repeated reports of the same state do nothing, so each transition is handled once.
        if (callState != state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:

                    // RINGING straight to IDLE means the call was never picked up. It is treated
                    // as a missed call, and the flags set during ringing are cleared.
                    if (callState == TelephonyManager.CALL_STATE_RINGING) {

                        if (listener != null) {
                            AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity) listener;
                            Log.i("AlvaNiaDashboardAct", "onMissedCall transferPtiThread != null ? " + (activity.transferThread != null));
                            if (activity.transferThread != null) {
                                Log.i("AlvaNiaDashboardAct", "onMissedCall transferPtiThread.isInterrupted() ? " + activity.transferThread.isInterrupted());
                            }
                            activity.callActive.set(false);
                            activity.answered.set(false);
                        }
                    } else {

                        if (incomingCall) {

                            if (listener != null) {
                                AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity) listener;
                                Log.i("AlvaNiaDashboardAct", "onIncomingCallEnded");
                                activity.callActive.set(false);
                                activity.answered.set(false);
                            }
                        } else if (listener != null) {
                            AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity) listener;
                            Log.i("AlvaNiaDashboardAct", "onOutgoingCallEnded transferPtiThread != null ? " + (activity.transferThread != null));
                            if (activity.transferThread != null) {
                                Log.i("AlvaNiaDashboardAct", "onOutgoingCallEnded transferPtiThread.isInterrupted() ? " + activity.transferThread.isInterrupted());
                            }
                            // Only an outgoing call that ends clears the push-to-talk flag; the
                            // incoming-ended and missed paths leave it as it is.
                            if (activity.pttActive.get()) {
                                activity.pttActive.set(false);
                            }
                            activity.callActive.set(false);
                            activity.answered.set(false);
                        }
                    }

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    // OFFHOOK after RINGING is an answered incoming call; OFFHOOK from IDLE is a
                    // call placed from this phone.
                    if (callState == TelephonyManager.CALL_STATE_RINGING) {

                        incomingCall = true;
                        callTime = new Date();

                        if (listener != null) {
                            AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity) listener;
                            Log.i("AlvaNiaDashboardAct", "onIncomingCallAnswered");
                            activity.callActive.set(true);
                            activity.answered.set(true);
                        }
                    } else {
                        incomingCall = false;
                        callTime = new Date();
                        if (listener != null) {
                            AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity) listener;
                            Log.i("AlvaNiaDashboardAct", "onOutgoingCallStarted transferPtiThread != null ? " + (activity.transferThread != null));
                            if (activity.transferThread != null) {
                                Log.i("AlvaNiaDashboardAct", "onOutgoingCallStarted transferPtiThread.isInterrupted() ? " + activity.transferThread.isInterrupted());
                            }
                            activity.callActive.set(true);
                            activity.answered.set(true);
                        }
                    }

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    incomingCall = true;
                    callTime = new Date();
                    callNumber = number;
                    if (listener != null) {
                        AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity) listener;
                        Log.i("AlvaNiaDashboardAct", "onIncomingCallReceived");
                        // The activity's call manager is created on the first ring if it is
                        // absent, so the answer logic below has one to use.
                        if (activity.callManager == null) {
                            activity.callManager = new CallManager(activity);
                        }
                        // A ring that arrives while a call is already active is not auto-answered.
                        if (!activity.callActive.get() && activity.callManager != null) {
                            Log.i("AlvaNiaDashboardAct", "onIncomingCallReceived getIsPti - " + activity.viewModel.getPtiEnabled());
                            checkMode:
                            {
                                // When no line alert is on, the backing fields are read again, and
                                // any null one is filled with FALSE. If all are still off, only
                                // the auto-accept setting can answer, and the break skips the
                                // protection-mode check, even for mode 3.
                                if (!activity.viewModel.getRank1Alert().getValue()
                                        && !activity.viewModel.getRank2Alert().getValue()
                                        && !activity.viewModel.getRank3Alert().getValue()) {
                                    SettingsViewModel viewModel = activity.viewModel;
                                    if (viewModel.rank1Alert == null) {
                                        viewModel.rank1Alert = new MutableLiveData<>(Boolean.FALSE);
                                    }
                                    if (!viewModel.rank1Alert.getValue()) {
                                        if (viewModel.rank2Alert == null) {
                                            viewModel.rank2Alert = new MutableLiveData<>(Boolean.FALSE);
                                        }
                                        if (!viewModel.rank2Alert.getValue()) {
                                            if (viewModel.rank3Alert == null) {
                                                viewModel.rank3Alert = new MutableLiveData<>(Boolean.FALSE);
                                            }
                                            if (!viewModel.rank3Alert.getValue()) {
                                                // no line enabled: only the general transfer setting applies
                                                if (activity.viewModel.getAutoAccept() != null
                                                        && activity.viewModel.getAutoAccept().getValue()) {
                                                    activity.callManager.setBluetoothMode(true);
                                                    activity.callManager.answerCall();
                                                }
                                                break checkMode;
                                            }
                                        }
                                    }
                                }
                                // Mode 3 answers every call; mode 2 answers only when the alert
                                // for the device's rank is on, because && binds tighter than ||.
                                // For example, mode 2 with rank 1 and rank2Alert true answers,
                                // while rank 0 with only rank2Alert true does not. Other modes
                                // never answer here.
                                int mode = activity.protectionConfig.protectionType;
                                if (mode == 3 || mode == 2 && (activity.appiInfo.rank == 0 && activity.viewModel.getRank1Alert().getValue()
                                        || activity.appiInfo.rank == 1 && activity.viewModel.getRank2Alert().getValue()
                                        || activity.appiInfo.rank == 2 && activity.viewModel.getRank3Alert().getValue())) {
                                    activity.callManager.setBluetoothMode(true);
                                    activity.callManager.answerCall();
                                }
                            }
                        }
                        // Set after any answer attempt, whether or not the call was answered, so
                        // later rings are not auto-answered until an IDLE transition clears it.
                        activity.callActive.set(true);
                    }
                    break;
            }

            // Saved only after the switch, so each branch compared against the previous state.
            // Values other than the three constants are stored without any branch running.
            callState = state;

        }
    }

    /**
     * Declares no methods; setCallState reaches the activity only through casts of listener.
     */
    public interface CallListener {
    }
}
