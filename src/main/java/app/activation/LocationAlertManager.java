/*
 * Obtains one location fix from GPS or network, with a timer as fallback. Whichever listener gets
 * a fix first cancels the shared timer, passes the location to callback and unregisters both
 * listeners. If the timer fires first, LocationTimeoutTask unregisters both and falls back to the
 * providers' last known locations. locationManager, timer, callback and the two enabled flags are
 * public fields that the class never assigns itself beyond the flag defaults; the caller sets them
 * before any listener or task runs.
 */
package app.activation;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import app.bt.contract.ConnectionListener;

import java.util.Timer;
import java.util.TimerTask;

public class LocationAlertManager implements ConnectionListener {
    public LocationManager locationManager;
    public boolean gpsEnabled = false;
    public boolean networkEnabled = false;
    private static final String LOG = "LocationAlertManager";
    public Timer timer;
    public LocationCallback callback;

    /**
     * Receives the chosen fix, or null when the timeout finds no last known location from an
     * enabled provider.
     */
    public abstract static class LocationCallback {
        public abstract void onLocation(Location location);
    }

    public LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(LOG, "locationListenerGps - onLocationChanged");
            // Cancelling first keeps the timeout task from delivering a second result later.
            timer.cancel();
            callback.onLocation(location);
            // Removing both listeners stops the other provider from delivering a fix after this
            // one.
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(networkListener);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(LOG, "onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(LOG, "onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(LOG, "onStatusChanged");
        }
    };

    public LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(LOG, "locationListenerNetwork - onLocationChanged");

            timer.cancel();
            String logMessage;
            // When location is null the timer is still cancelled and both listeners removed, so
            // callback is not called for this request.
            if (location != null) {
                callback.onLocation(location);
                // %f uses the default locale with six decimals.
                logMessage = "gotLocation : " + String.format(
                        "Lat:\t %f\nLong:\t %f\nAlt:\t %f\nBearing:\t %f",
                        location.getLatitude(),
                        location.getLongitude(),
                        location.getAltitude(),
                        location.getBearing());
            } else {
                logMessage = "Location is null";
            }
            Log.i(LOG, logMessage);
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(gpsListener);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.i(LOG, "onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.i(LOG, "onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(LOG, "onStatusChanged");
        }

    };

    /**
     * Inner class, so run reads the outer instance's manager, flags and callback.
     */
    public class LocationTimeoutTask extends TimerTask {

        /**
         * Lint's permission check is suppressed; getLastKnownLocation throws SecurityException at
         * runtime if location permission was not granted.
         */
        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            Location net_loc = null;

            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);

            Location gps_loc = null;

            // Only providers marked enabled are queried; with both flags false the callback gets
            // null.
            if (gpsEnabled) {
                gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if (networkEnabled) {
                net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            Log.i(LOG, "gps_loc != null ? " + (gps_loc != null) + " | net_loc != null ? " + (net_loc != null));
            // if there are both values use the latest one
            if (gps_loc != null && net_loc != null) {
                // Fix times are epoch milliseconds. For example, GPS at 1000 and network at 2000
                // sends the network fix; on equal times the network fix wins too.
                if (gps_loc.getTime() > net_loc.getTime()) {
                    callback.onLocation(gps_loc);
                } else {
                    callback.onLocation(net_loc);
                }
                return;
            }

            if (gps_loc != null) {
                callback.onLocation(gps_loc);
                return;
            }
            if (net_loc != null) {
                callback.onLocation(net_loc);
                return;
            }
            callback.onLocation(null);
        }
    }
}
