/*
 * Receives the result of a location request and sends one alert per non-null recipient level
 * through the TransferThread. When a location arrives, its coordinates are formatted into the GPS
 * message. Otherwise a fixed GPS-unavailable text is sent, and each recipient first gets a
 * known-exception log entry that is persisted at once. The thread, context, logger and network
 * info given to the constructor are passed unchanged to every sendAlert call.
 */
package app.activation;

import android.content.Context;
import android.location.Location;
import android.net.NetworkInfo;
import android.util.Log;

import com.elrivio.appi.appismart.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

import app.alvania.bt.model.LogEntry;
import app.bt.contract.ConnectionController;

public class LocationAlertListener extends LocationAlertManager.LocationCallback {
    /**
     * Each entry is an alert level handed to sendAlert as its level argument; null entries are
     * skipped.
     */
    public final ArrayList<Integer> recipients;
    public final TransferThread transferThread;
    public final ConnectionController logger;
    public final NetworkInfo networkInfo;
    public final Context context;

    public LocationAlertListener(
                                 TransferThread transferThread,
                                 Context context,
                                 ArrayList<Integer> recipients,
                                 ConnectionController logger,
                                 NetworkInfo networkInfo) {
        this.transferThread = transferThread;
        this.context = context;
        this.recipients = recipients;
        this.logger = logger;
        this.networkInfo = networkInfo;
    }

    @Override
    public void onLocation(Location localisation) {

        Log.i(TransferThread.TAG, "gotLocation is null ? " + (localisation == null));

        if (localisation != null) {
            // Locale.ROOT keeps the decimal point as '.', so a latitude prints as 48.85 and never
            // 48,85. Latitude and longitude are passed twice to fill the template's later
            // placeholders.
            String message = String.format(Locale.ROOT, context.getString(R.string.content_sms_gps), localisation.getLatitude(), localisation.getLongitude(),
                    localisation.getAltitude(), localisation.getLatitude(), localisation.getLongitude());

            Log.i(TransferThread.TAG, "gotLocation : " + message);
            for (Integer recipient : recipients) {
                if (recipient != null) {
                    transferThread.sendAlert(message, context, recipient,
                            logger, networkInfo);
                }
            }
        } else {
            for (Integer recipient : recipients) {
                if (recipient != null) {
                    if (logger != null) {
                        // This cast requires the logger to be a LogAndTraceManager.
                        LogAndTraceManager logAndTraceManager = (LogAndTraceManager) logger;
                        // The entry is written once per recipient, so three recipients leave three
                        // identical entries.
                        LogEntry logEntry = logAndTraceManager.saveLogOffline(LogAndTraceManager.LogType.KNOWN_EXCEPTION,
                                "GPS INDISPONIBLE - ENVOI DES ALERTES SANS COORDONNEES");
                        try {
                            // A JSONException here is only logged, and the alert below is still
                            // sent.
                            logAndTraceManager.persist(logEntry);
                        } catch (JSONException e) {
                            Log.e("LogAndTraceManager",
                                    "saveLogMessageOfflineToSendLater - saveLogAndTraceInSharedPref(logMessage) ", e);
                        }
                    }
                    String message = context.getString(R.string.gps_unavailable);
                    transferThread.sendAlert(message, context,
                            recipient, logger, networkInfo);
                }
            }
        }
    }
}
