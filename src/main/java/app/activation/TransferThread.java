/*
 * Holds the alert configuration together with the call, location, SMS and mail helpers. dispatch
 * reads the network and call state, logs it, and posts an AlertTask to the main thread with that
 * state. sendAlert builds a timestamped prefix for a level and sends the alert by SMS when SMS is
 * configured. If network info exists, it then starts a MailAlertTask and sends the pending logs;
 * if not, it records the alert as unsent. run only calls Thread.run with no target, so the thread
 * does no work of its own and all sending happens on the callers' threads.
 */
package app.activation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.elrivio.appi.appismart.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

import app.alvania.bt.model.ProtectionConfig;
import app.bt.contract.ConnectionController;

public class TransferThread extends Thread {
    static final String TAG = "TransfertPtiThread";
    // levels above this limit are intercom alerts, numbered again from 1
    static final int SMS_ALERT_LIMIT = 3;
    /**
     * Pause in milliseconds after each SMS is sent.
     */
    private static final long INTERVAL_BETWEEN_SMS = 1000L;

    public CallManager callManager;
    
    public LocationAlertManager locationAlertManager;
    
    public MailSender mailSender;
    
    public SmsAlertManager smsSender;
    
    /**
     * Read at every send, so a changed phone number, address, flag or group name applies to the
     * next alert.
     */
    public ProtectionConfig alertData;

    public TransferThread(Context context, ProtectionConfig alertData) {
        this.alertData = alertData;
        callManager = new CallManager(context);
        locationAlertManager = new LocationAlertManager();
        smsSender = new SmsAlertManager();
        mailSender = new MailSender();
    }

    @Override
    public void run() {
        super.run();
    }

    public final void sendAlert(String content, Context context, int level,
                           ConnectionController logManager, NetworkInfo networkInfo) {
        // Levels up to 3 use the SMS template with the level as given. Higher levels use the
        // intercom template renumbered from 1, so level 5 prints as 5 − 3 = 2. The day and the
        // hour are formatted from two separate Date objects.
        String prefix = level <= SMS_ALERT_LIMIT ? String.format(Locale.ROOT, context.getString(R.string.content_sms_info),
                DateFormat.format(context.getString(R.string.date_day_format), new Date()),
                DateFormat.format(context.getString(R.string.date_hour_format), new Date()),
                alertData.groupName, level)
                : String.format(Locale.ROOT, context.getString(R.string.content_sms_info_intercom),
                DateFormat.format(context.getString(R.string.date_day_format), new Date()),
                DateFormat.format(context.getString(R.string.date_hour_format), new Date()),
                alertData.groupName, level - SMS_ALERT_LIMIT);


        // SMS is tried only when the number is non-empty and SMS alerts are activated.
        if (alertData.alertPhoneNumber != null && !alertData.alertPhoneNumber.isEmpty() && alertData.alertSmsActivated) {
            try {
                smsSender.sendSMSMessage(alertData.alertPhoneNumber, prefix + content);
                // An InterruptedException from this sleep also lands in the outer catch and is
                // recorded as an SMS failure.
                Thread.sleep(INTERVAL_BETWEEN_SMS);
                try {
                    // A failure to log the sent SMS is only written to Logcat and is not queued
                    // for later.
                    if (logManager != null)
                        ((LogAndTraceManager) logManager).logMessage("SMS", prefix + content);
                } catch (JSONException e) {
                    Log.e(TAG, "TransferPtiThread - start - logAndTraceManager - JSONException", e);
                } catch (IOException e) {
                    Log.e(TAG, "TransferPtiThread - start - logAndTraceManager - IOException", e);
                }
            } catch (Exception e) {
                Log.e(TAG, "mSmsAlertManager.sendSMSMessage", e);
                if (logManager != null) {
                    logManager.saveLogToSendLater(LogAndTraceManager.LogType.KNOWN_EXCEPTION,
                            "mSmsAlertManager.sendSMSMessage error" +
                            " - probably not SIM card" +
                            " - Exception" +
                            "\n" + e.getMessage() +
                            "\nStackTrace" +
                            "\n" + Log.getStackTraceString(e));
                }
            }
        }

        // A null networkInfo means no active network; mail is attempted whenever it is non-null,
        // without checking whether the network is connected.
        if (networkInfo != null) {

            // The mail goes out on a new thread, so sendAlert does not wait for it. The task
            // checks the address and activation flag itself.
            new Thread(new MailAlertTask(
                    this,
                    context,
                    prefix,
                    content,
                    logManager)).start();
            if (logManager != null) {
                try {
                    LogAndTraceManager logAndTraceManager = (LogAndTraceManager) logManager;
                    // Same condition as MailAlertTask uses, so a MAIL entry is logged only when
                    // mail is configured; it is written before the mail is actually sent.
                    if (alertData.alertEmailAddress != null && !alertData.alertEmailAddress.isEmpty() && alertData.alertEmailActivated)
                        logAndTraceManager.logMessage("MAIL", prefix + content);
                    // The manager's context is replaced with the caller's before the pending logs
                    // are sent.
                    logAndTraceManager.context = context;
                    // settingsProvider must be a SharedPrefsManager for this cast.
                    logAndTraceManager.sendPending(((SharedPrefsManager) logAndTraceManager.settingsProvider).loadLogs());
                } catch (JSONException e) {
                    Log.e(TAG, "TransferPtiThread - start - logAndTraceManager - JSONException", e);
                } catch (IOException e) {
                    Log.e(TAG, "TransferPtiThread - start - logAndTraceManager - IOException", e);
                }
            }
        } else {
            // Without network, the whole alert is logged as an unsent MAIL entry, even when mail
            // alerts are not configured.
            try {
                if (logManager != null)
                    ((LogAndTraceManager) logManager).logMessage("MAIL",
                            "ALERTE SUIVANTE NON ENVOYEE CAR RESEAU INDISPONIBLE :\n"
                                    + prefix + content);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * synchronized makes concurrent dispatch calls on this object run one at a time. The lock
     * covers only the state gathering, because AlertTask runs later on the main thread.
     */
    synchronized public void dispatch(Context context, boolean inCall, ArrayList<Integer> recipients, ConnectionController logManager) {
        Log.i(TAG, "TransferPtiThread start !!!");
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tel = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities = connManager
                    .getNetworkCapabilities(connManager
                            .getActiveNetwork());

            // capabilities is null when the active network is unknown, and the capability logging
            // is then skipped.
            if (capabilities != null) {
                Log.i(TAG, " capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? "
                        + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                Log.i(TAG, " capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? "
                        + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));

                Log.i(TAG, " capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "
                        + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));

                Log.i(TAG, " capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "
                        + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
            }

            Log.i(TAG, "  (tel.getNetworkOperator() != null ? tel.getNetworkOperator() : \"null\") ? "
                    + (tel.getNetworkOperator() != null ? tel.getNetworkOperator() : "null"));

        }

        // These checks only log diagnostics; the raw networkInfo, null or not, is what AlertTask
        // receives.
        if (networkInfo != null)
            Log.i(TAG, "networkInfo.isAvailable() && networkInfo.isConnected() ? "
                    + (networkInfo.isAvailable() && networkInfo.isConnected()));

        Log.i(TAG, "networkInfo.getType() ? "
                + (networkInfo != null ? networkInfo.getType() : "null"));


        // Stays null when the system service is unavailable, in which case the caller's inCall
        // value is used.
        Boolean callResult;
        // From Android P on, TelecomManager.isInCall decides. Earlier versions treat any non-idle
        // call state, ringing or off-hook, as in a call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecomManager = (TelecomManager) callManager.context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                callResult = telecomManager.isInCall();
            } else {
                callResult = null;
            }
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) callManager.context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                callResult = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            } else {
                callResult = null;
            }
        }
        // The system's answer wins over the caller's: if the caller passes true but the system
        // reports false, false is used.
        boolean inCallNow = callResult != null ? callResult : inCall;
        // The alert work is posted to the main looper, so dispatch returns without waiting for it.
        new Handler(Looper.getMainLooper()).post(new AlertTask(
                this,
                tel,
                inCallNow,
                context,
                recipients,
                logManager,
                networkInfo));

    }
}
