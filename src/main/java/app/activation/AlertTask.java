package app.activation;

import android.content.Context;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.elrivio.appi.appismart.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONException;

import app.alvania.bt.model.LogEntry;
import app.bt.contract.ConnectionController;
import app.bt.contract.ConnectionListener;

/**
 * Raises one alert. It places a phone call when a GSM operator is present and a phone alert is
 * configured. Then it either starts a location request for the SMS/email alerts or sends the
 * alerts at once without coordinates.
 */
public final class AlertTask implements Runnable {
    public final TransferThread transferThread;
    public final TelephonyManager telephonyManager;
    public final boolean callActive;
    public final Context context;
    public final ArrayList levels;
    public final ConnectionController logger;
    public final NetworkInfo networkInfo;

    public AlertTask(TransferThread transferThread, TelephonyManager telephonyManager, boolean callActive, Context context, ArrayList levels, ConnectionController logger, NetworkInfo networkInfo) {
        this.transferThread = transferThread;
        this.telephonyManager = telephonyManager;
        this.callActive = callActive;
        this.context = context;
        this.levels = levels;
        this.logger = logger;
        this.networkInfo = networkInfo;
    }

    @Override
    public final void run() {
        TransferThread transferThread = this.transferThread;
        TelephonyManager telephonyManager = this.telephonyManager;
        boolean callActive = this.callActive;
        Context context = this.context;
        ArrayList levels = this.levels;
        ConnectionController logger = this.logger;
        NetworkInfo networkInfo = this.networkInfo;
        LogAndTraceManager.LogType knownException = LogAndTraceManager.LogType.KNOWN_EXCEPTION;
        String tag = "TransfertPtiThread";

        // A null or empty operator counts as no GSM network. The call is skipped and logged, but
        // the SMS/email part below still runs.
        if (telephonyManager.getNetworkOperator() == null || telephonyManager.getNetworkOperator().equals("")) {
            if (logger != null) {
                LogAndTraceManager logAndTraceManager = (LogAndTraceManager) logger;
                LogEntry logEntry = logAndTraceManager.saveLogOffline(knownException, "RESEAU GSM INDISPONIBLE - ALERTE APPEL NON REALISE");
                try {
                    logAndTraceManager.persist(logEntry);
                } catch (JSONException e) {
                    Log.e("LogAndTraceManager", "saveLogMessageOfflineToSendLater - saveLogAndTraceInSharedPref(logMessage) ", e);
                }
            }
            Log.i(tag, "RESEAU GSM INDISPONIBLE - ALERTE APPEL NON REALISE");
        } else if (transferThread.alertData.alertPhoneNumber != null && !transferThread.alertData.alertPhoneNumber.isEmpty() && !callActive && transferThread.alertData.alertPhoneActivated) {
            CallManager callManager = (CallManager) transferThread.callStateProvider;
            callManager.setBluetoothMode(true);
            callManager.makeCall(context, transferThread.alertData.alertPhoneNumber);
            // Unchecked cast: every element must be an Integer or a ClassCastException is thrown.
            // Null levels are skipped, and each remaining level gets one log line.
            for (Integer level : (ArrayList<Integer>) levels) {
                if (level != null) {
                    String message;
                    // Levels up to 3, zero and negatives included, use the plain template with the
                    // level as is. Higher levels use the intercom template shifted down by 3, e.g.
                    // level 5 is shown as 2.
                    if (level.intValue() <= 3) {
                        message = String.format(Locale.ROOT, context.getString(R.string.content_sms_info),
                                DateFormat.format(context.getString(R.string.date_day_format), new Date()),
                                DateFormat.format(context.getString(R.string.date_hour_format), new Date()),
                                transferThread.alertData.groupName, level);
                    } else {
                        message = String.format(Locale.ROOT, context.getString(R.string.content_sms_info_intercom),
                                DateFormat.format(context.getString(R.string.date_day_format), new Date()),
                                DateFormat.format(context.getString(R.string.date_hour_format), new Date()),
                                transferThread.alertData.groupName, Integer.valueOf(level.intValue() - 3));
                    }
                    if (logger != null) {
                        try {
                            ((LogAndTraceManager) logger).logMessage("PHONE CALL", message);
                        } catch (JSONException e) {
                            Log.e(tag, "TransferPtiThread - start - logAndTraceManager - JSONException", e);
                        } catch (IOException e) {
                            Log.e(tag, "TransferPtiThread - start - logAndTraceManager - IOException", e);
                        }
                    }
                }
            }
        }
        StringBuilder builder = new StringBuilder("mProtectionConfig.isAlertSmsActivated() = ");
        builder.append(transferThread.alertData.alertSmsActivated);
        builder.append(" |  mProtectionConfig.isAlertMailActivated() = ");
        builder.append(transferThread.alertData.alertEmailActivated);
        Log.i(tag, builder.toString());
        // Stays false when neither SMS nor email is enabled, or when no location provider is
        // enabled. Either case falls through to the immediate send below.
        boolean locationRequested = false;
        if (transferThread.alertData.alertSmsActivated || transferThread.alertData.alertEmailActivated) {
            // mailSender must be a LocationAlertManager. The new LocationAlertListener replaces
            // any callback it held before.
            ConnectionListener connectionListener = transferThread.mailSender;
            LocationAlertListener locationAlertListener = new LocationAlertListener(transferThread, context, levels, logger, networkInfo);
            LocationAlertManager locationAlertManager = (LocationAlertManager) connectionListener;
            locationAlertManager.callback = locationAlertListener;
            // Looked up once and reused by later alerts.
            if (locationAlertManager.locationManager == null) {
                locationAlertManager.locationManager = (LocationManager) context.getSystemService("location");
            }
            // Each provider is checked in its own try. A failure on one leaves that flag at its
            // previous value and the other is still checked.
            try {
                locationAlertManager.gpsEnabled = locationAlertManager.locationManager.isProviderEnabled("gps");
                Log.i("LocationAlertManager", "getLocation - gps_enabled = " + locationAlertManager.gpsEnabled);
            } catch (Exception e) {
                Log.e("LocationAlertManager", "getLocation - mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)", e);
            }
            try {
                locationAlertManager.networkEnabled = locationAlertManager.locationManager.isProviderEnabled("network");
                Log.i("LocationAlertManager", "getLocation - network_enabled = " + locationAlertManager.networkEnabled);
            } catch (Exception e) {
                Log.e("LocationAlertManager", "getLocation - mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)", e);
            }
            if (locationAlertManager.gpsEnabled || locationAlertManager.networkEnabled) {
                if (locationAlertManager.gpsEnabled) {
                    // Zero interval and zero distance ask for every update the provider delivers.
                    locationAlertManager.locationManager.requestLocationUpdates("gps", 0L, 0.0f, locationAlertManager.gpsListener);
                }
                if (locationAlertManager.networkEnabled) {
                    locationAlertManager.locationManager.requestLocationUpdates("network", 0L, 0.0f, locationAlertManager.networkListener);
                }
                // Reached when at least one of gps or network is enabled. The timer is kept on the
                // manager, and LocationTimeoutTask runs once, 20 000 ms (20 s) later.
                Timer timer = new Timer();
                locationAlertManager.timer = timer;
                timer.schedule(locationAlertManager.new LocationTimeoutTask(), 20000L);
                locationRequested = true;
            }
        }
        // without a location request the alerts are sent right away, without coordinates
        if (!locationRequested) {
            // Logs and sends one alert per non-null level with the gps_unavailable text. This also
            // runs when SMS and email are both off.
            for (Integer level : (ArrayList<Integer>) levels) {
                if (level != null) {
                    if (logger != null) {
                        LogAndTraceManager logAndTraceManager = (LogAndTraceManager) logger;
                        LogEntry logEntry = logAndTraceManager.saveLogOffline(knownException, "GPS INDISPONIBLE - ENVOI DES ALERTES SANS COORDONNEES");
                        try {
                            logAndTraceManager.persist(logEntry);
                        } catch (JSONException e) {
                            Log.e("LogAndTraceManager", "saveLogMessageOfflineToSendLater - saveLogAndTraceInSharedPref(logMessage) ", e);
                        }
                    }
                    transferThread.sendAlert(context.getString(R.string.gps_unavailable), context, level, logger, networkInfo);
                }
            }
        }
    }
}
