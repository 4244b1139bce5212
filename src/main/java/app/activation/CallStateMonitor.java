package app.activation;

import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import app.settings.viewmodel.SettingsViewModel;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

import java.util.Date;
import java.util.Observable;

/**
 * Turns TelephonyManager state changes into the dashboard activity's call flags. The state lives
 * in static fields, and instance is the single shared monitor.
 */
public class CallStateMonitor extends Observable {
    public static int callState = 0;
    public static Date callTime;
    public static String callNumber;
    public static boolean incomingCall;
    public static CallStateMonitor instance = new CallStateMonitor();
    /**
     * The field shares its name with the nested interface. Whatever is assigned must be an
     * AlvaNiaDashboardActivity, or every cast below throws ClassCastException.
     */
    public CallListener CallListener;

    /**
     * A repeated state is ignored. callState is updated only after handling, so each case compares
     * against the previous state.
     */
    public void setCallState(int state, String number) {
        if (callState != state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:

                    // IDLE straight after RINGING means the call was never answered, and only the
                    // two flags are cleared.
                    if (callState == TelephonyManager.CALL_STATE_RINGING) {

                        if (CallListener != null) {
                            AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity) CallListener;
                            Log.i("AlvaNiaDashboardAct", "onMissedCall transferPtiThread != null ? " + (activity.transferPtiThread != null));
                            if (activity.transferPtiThread != null) {
                                Log.i("AlvaNiaDashboardAct", "onMissedCall transferPtiThread.isInterrupted() ? " + activity.transferPtiThread.isInterrupted());
                            }
                            activity.callActive.set(false);
                            activity.callOffHook.set(false);
                        }
                    } else {

                        // IDLE after OFFHOOK: incomingCall tells an answered incoming call from an
                        // outgoing one. Only the outgoing path clears outgoingCallPending.
                        if (incomingCall) {

                            if (CallListener != null) {
                                new Date();
                                AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity) CallListener;
                                Log.i("AlvaNiaDashboardAct", "onIncomingCallEnded");
                                activity.callActive.set(false);
                                activity.callOffHook.set(false);
                            }
                        } else if (CallListener != null) {
                            new Date();
                            AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity) CallListener;
                            Log.i("AlvaNiaDashboardAct", "onOutgoingCallEnded transferPtiThread != null ? " + (activity.transferPtiThread != null));
                            if (activity.transferPtiThread != null) {
                                Log.i("AlvaNiaDashboardAct", "onOutgoingCallEnded transferPtiThread.isInterrupted() ? " + activity.transferPtiThread.isInterrupted());
                            }
                            if (activity.outgoingCallPending.get()) {
                                activity.outgoingCallPending.set(false);
                            }
                            activity.callActive.set(false);
                            activity.callOffHook.set(false);
                        }
                    }

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    // OFFHOOK after RINGING is an answered incoming call. From any other state it
                    // is an outgoing call being started.
                    if (callState == TelephonyManager.CALL_STATE_RINGING) {

                        incomingCall = true;
                        callTime = new Date();

                        if (CallListener != null) {
                            AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity) CallListener;
                            Log.i("AlvaNiaDashboardAct", "onIncomingCallAnswered");
                            activity.callActive.set(true);
                            activity.callOffHook.set(true);
                        }
                    } else {
                        incomingCall = false;
                        callTime = new Date();
                        if (CallListener != null) {
                            AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity) CallListener;
                            Log.i("AlvaNiaDashboardAct", "onOutgoingCallStarted transferPtiThread != null ? " + (activity.transferPtiThread != null));
                            if (activity.transferPtiThread != null) {
                                Log.i("AlvaNiaDashboardAct", "onOutgoingCallStarted transferPtiThread.isInterrupted() ? " + activity.transferPtiThread.isInterrupted());
                            }
                            activity.callActive.set(true);
                            activity.callOffHook.set(true);
                        }
                    }

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    incomingCall = true;
                    callTime = new Date();
                    // The number is recorded only on ringing and is kept after the call ends.
                    callNumber = number;
                    if (CallListener != null) {
                        AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity) CallListener;
                        Log.i("AlvaNiaDashboardAct", "onIncomingCallReceived");
                        if (activity.ptiTransfer == null) {
                            activity.ptiTransfer = new PtiTransfer(activity);
                        }
                        // A transfer is considered only when no call is already active. callActive
                        // is set true afterwards either way.
                        if (!activity.callActive.get() && activity.ptiTransfer != null) {
                            Log.i("AlvaNiaDashboardAct", "onIncomingCallReceived getIsPti - " + activity.viewModel.getIsPti());
                            checkMode:
                            {
                                // Precondition: the three getters return LiveData holding non-null
                                // Booleans, because each value is unboxed.
                                if (!(Boolean) activity.viewModel.getFirstEnabled().getValue()
                                        && !(Boolean) activity.viewModel.getSecondEnabled().getValue()
                                        && !(Boolean) activity.viewModel.getThirdEnabled().getValue()) {
                                    SettingsViewModel viewModel = activity.viewModel;
                                    // Missing LiveData fields are created as FALSE, so a null
                                    // field counts as disabled.
                                    if (viewModel.firstEnabled == null) {
                                        viewModel.firstEnabled = new MutableLiveData<>(Boolean.FALSE);
                                    }
                                    if (!viewModel.firstEnabled.getValue().booleanValue()) {
                                        if (viewModel.secondEnabled == null) {
                                            viewModel.secondEnabled = new MutableLiveData<>(Boolean.FALSE);
                                        }
                                        if (!viewModel.secondEnabled.getValue().booleanValue()) {
                                            if (viewModel.thirdEnabled == null) {
                                                viewModel.thirdEnabled = new MutableLiveData<>(Boolean.FALSE);
                                            }
                                            if (!viewModel.thirdEnabled.getValue().booleanValue()) {
                                                // no line enabled: only the general transfer setting applies
                                                if (activity.viewModel.getTransferEnabled() != null
                                                        && (Boolean) activity.viewModel.getTransferEnabled().getValue()) {
                                                    activity.ptiTransfer.setIncomingCall(true);
                                                    activity.ptiTransfer.trigger();
                                                }
                                                break checkMode;
                                            }
                                        }
                                    }
                                }
                                int mode = activity.transferMode.value;
                                if (mode == 3 || mode == 2 && activity.lineSelector.index == 0 && (Boolean) activity.viewModel.getFirstEnabled().getValue()
                                        || activity.lineSelector.index == 1 && (Boolean) activity.viewModel.getSecondEnabled().getValue()
                                        || activity.lineSelector.index == 2 && (Boolean) activity.viewModel.getThirdEnabled().getValue()) {
                                    activity.ptiTransfer.setIncomingCall(true);
                                    activity.ptiTransfer.trigger();
                                }
                            }
                        }
                        activity.callActive.set(true);
                    }
                    break;
            }

            callState = state;

        }
    }

    /**
     * Has no methods. Listeners are used only through the cast to the activity.
     */
    public interface CallListener {
    }
}
