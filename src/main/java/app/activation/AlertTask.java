/*
 * Places an alert phone call and then sends location-based alerts for a set of levels. When run,
 * it checks for a network operator, calls the configured number and logs one message per level. If
 * SMS or email alerts are on, it reads `transferThread.alertData` and sets up
 * `transferThread.locationAlertManager` with a new callback, provider flags, location listeners
 * and a 20-second timer. When no location request is made, it calls `sendAlert` directly for each
 * level. A missing operator only skips the call; the SMS and email part still runs.
 */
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

/**
 * Holds everything one alert run needs, captured at construction, and does the whole run on
 * whatever thread calls `run()`.
 */
public final class AlertTask implements Runnable {
    public final TransferThread transferThread;
    public final TelephonyManager telephonyManager;
    /**
     * When true, the phone call is skipped, but the SMS and email part still runs.
     */
    public final boolean callActive;
    public final Context context;
    /**
     * May contain nulls, which are ignored; each other value gives one message and, without
     * location, one alert.
     */
    public final ArrayList<Integer> levels;
    /**
     * May be null, in which case logging through it is skipped; when set, it must be a
     * `LogAndTraceManager`, because every use casts it.
     */
    public final ConnectionController logger;
    public final NetworkInfo networkInfo;

    public AlertTask(TransferThread transferThread, TelephonyManager telephonyManager, boolean callActive, Context context, ArrayList<Integer> levels, ConnectionController logger, NetworkInfo networkInfo) {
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
        // A null or empty operator name counts as having no mobile network.
        if (telephonyManager.getNetworkOperator() == null || telephonyManager.getNetworkOperator().equals("")) {
            if (logger != null) {
                LogAndTraceManager logAndTraceManager = (LogAndTraceManager) logger;
                LogEntry logEntry = logAndTraceManager.saveLogOffline(LogAndTraceManager.LogType.KNOWN_EXCEPTION, "RESEAU GSM INDISPONIBLE - ALERTE APPEL NON REALISE");
                try {
                    // A failed persist is only logged, and the run continues to the SMS and email
                    // part.
                    logAndTraceManager.persist(logEntry);
                } catch (JSONException e) {
                    Log.e("LogAndTraceManager", "saveLogMessageOfflineToSendLater - saveLogAndTraceInSharedPref(logMessage) ", e);
                }
            }
            Log.i(TransferThread.TAG, "RESEAU GSM INDISPONIBLE - ALERTE APPEL NON REALISE");
        } else if (transferThread.alertData.alertPhoneNumber != null && !transferThread.alertData.alertPhoneNumber.isEmpty() && !callActive && transferThread.alertData.alertPhoneActivated) {
            // Bluetooth mode is switched on before the call is placed.
            transferThread.callManager.setBluetoothMode(true);
            transferThread.callManager.makeCall(context, transferThread.alertData.alertPhoneNumber);
            // Null levels are skipped, and each remaining level gets one log line.
            for (Integer level : levels) {
                if (level != null) {
                    String message;
                    // Levels up to `SMS_ALERT_LIMIT` use the plain template with the level as it
                    // is. Higher levels use the intercom template with the level shifted down; a
                    // level two above the limit is shown as 2.
                    if (level <= TransferThread.SMS_ALERT_LIMIT) {
                        // The day and hour come from the resource date patterns and are formatted
                        // from the current time; `Locale.ROOT` keeps the number formatting
                        // independent of the device locale.
                        message = String.format(Locale.ROOT, context.getString(R.string.content_sms_info),
                                DateFormat.format(context.getString(R.string.date_day_format), new Date()),
                                DateFormat.format(context.getString(R.string.date_hour_format), new Date()),
                                transferThread.alertData.groupName, level);
                    } else {
                        message = String.format(Locale.ROOT, context.getString(R.string.content_sms_info_intercom),
                                DateFormat.format(context.getString(R.string.date_day_format), new Date()),
                                DateFormat.format(context.getString(R.string.date_hour_format), new Date()),
                                transferThread.alertData.groupName, level - TransferThread.SMS_ALERT_LIMIT);
                    }
                    // JSON and IO failures are logged per level, so one failed level does not stop
                    // the rest.
                    if (logger != null) {
                        try {
                            ((LogAndTraceManager) logger).logMessage("PHONE CALL", message);
                        } catch (JSONException e) {
                            Log.e(TransferThread.TAG, "TransferPtiThread - start - logAndTraceManager - JSONException", e);
                        } catch (IOException e) {
                            Log.e(TransferThread.TAG, "TransferPtiThread - start - logAndTraceManager - IOException", e);
                        }
                    }
                }
            }
        }
        Log.i(TransferThread.TAG, "mProtectionConfig.isAlertSmsActivated() = " + transferThread.alertData.alertSmsActivated
                + " |  mProtectionConfig.isAlertMailActivated() = " + transferThread.alertData.alertEmailActivated);
        // This becomes true only when at least one provider was asked for updates; the later
        // fallback depends on it.
        boolean locationRequested = false;
        if (transferThread.alertData.alertSmsActivated || transferThread.alertData.alertEmailActivated) {
            // The new LocationAlertListener replaces any callback the manager held before.
            LocationAlertManager locationAlertManager = transferThread.locationAlertManager;
            locationAlertManager.callback = new LocationAlertListener(transferThread, context, levels, logger, networkInfo);
            // The `LocationManager` is fetched once and kept on the shared manager for later runs.
            if (locationAlertManager.locationManager == null) {
                locationAlertManager.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
            // If this check throws, `gpsEnabled` keeps whatever value it had before, not false.
            try {
                locationAlertManager.gpsEnabled = locationAlertManager.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                Log.i("LocationAlertManager", "getLocation - gps_enabled = " + locationAlertManager.gpsEnabled);
            } catch (Exception e) {
                Log.e("LocationAlertManager", "getLocation - mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)", e);
            }
            try {
                locationAlertManager.networkEnabled = locationAlertManager.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                Log.i("LocationAlertManager", "getLocation - network_enabled = " + locationAlertManager.networkEnabled);
            } catch (Exception e) {
                Log.e("LocationAlertManager", "getLocation - mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)", e);
            }
            // With neither provider enabled, nothing is registered and the fallback below sends
            // the alerts.
            if (locationAlertManager.gpsEnabled || locationAlertManager.networkEnabled) {
                if (locationAlertManager.gpsEnabled) {
                    // A minimum time of 0 and a minimum distance of 0 ask for updates as often as
                    // the provider gives them.
                    locationAlertManager.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationAlertManager.gpsListener);
                }
                if (locationAlertManager.networkEnabled) {
                    locationAlertManager.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationAlertManager.networkListener);
                }
                // The timer is stored on the manager and replaces any earlier one.
                // `LocationTimeoutTask` fires once, 20000 ms (20 s) after scheduling.
                Timer timer = new Timer();
                locationAlertManager.timer = timer;
                timer.schedule(locationAlertManager.new LocationTimeoutTask(), 20000L);
                locationRequested = true;
            }
        }
        // without a location request the alerts are sent right away, without coordinates
        if (!locationRequested) {
            // Each non-null level gets its own log entry and its own `sendAlert`, so three levels
            // give three entries and three alerts.
            for (Integer level : levels) {
                if (level != null) {
                    if (logger != null) {
                        LogAndTraceManager logAndTraceManager = (LogAndTraceManager) logger;
                        LogEntry logEntry = logAndTraceManager.saveLogOffline(LogAndTraceManager.LogType.KNOWN_EXCEPTION, "GPS INDISPONIBLE - ENVOI DES ALERTES SANS COORDONNEES");
                        try {
                            logAndTraceManager.persist(logEntry);
                        } catch (JSONException e) {
                            Log.e("LogAndTraceManager", "saveLogMessageOfflineToSendLater - saveLogAndTraceInSharedPref(logMessage) ", e);
                        }
                    }
                    // The alert still goes out when `logger` is null; only the log entry is
                    // skipped.
                    transferThread.sendAlert(context.getString(R.string.gps_unavailable), context, level, logger, networkInfo);
                }
            }
        }
    }
}
