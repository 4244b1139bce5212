/*
 * Forwards connection broadcasts to the listener on the shared `ConnexionObservable`. It picks the
 * listener method from the intent's action string and reads that action's extras.
 */
package app.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.alvania.bt.model.RadioDevice;

public class ConnexionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("BtConnexionReceiver", "onReceive "+intent.getAction());
        ConnexionObservable observable = ConnexionObservable.instance;
        Log.i("BtConnexionObservable", "updateValue - intent.getAction()=" + intent.getAction());
        // The observable's monitor is held while the listener is read and called, so code that
        // changes the listener under the same lock waits for the callback to finish.
        synchronized (observable) {
            // With no listener or no action, the broadcast is dropped; actions that match none of
            // the branches are ignored too.
            if (observable.listener != null && intent.getAction() != null) {
                if (intent.getAction().equals("com.elrivio.appi.appismart.TIMEOUT_REACHED")) {
                    observable.listener.onTimeout();
                } else if (intent.getAction().equals("appismart.intent.action.ERROR")) {
                    String errorMessage = intent.getStringExtra("error_message");
                    observable.listener.onErrorMessage(errorMessage);
                } else if (intent.getAction().equals("com.elrivio.appi.appismart.EXCEPTION_ERROR")) {
                    // A missing extra passes null to `onExceptionError`.
                    Exception exception = (Exception) intent.getSerializableExtra("exception_serialized");
                    observable.listener.onExceptionError(exception);
                } else if (intent.getAction().equals("com.elrivio.appi.appismart.CONNEXION_REACHED")) {
                    // A missing result code is reported as -1, and a missing device as null.
                    int resultCode = intent.getIntExtra("result_code", -1);
                    RadioDevice appiDevice = (RadioDevice) intent.getParcelableExtra("appi_com_bt");
                    observable.listener.onConnexionReached(resultCode, appiDevice);
                } else if (intent.getAction().equals("com.elrivio.appi.appismart.SERIAL_READ")) {
                    // Carries the text sent as `serial_data` by the connection manager's
                    // SERIAL_READ broadcast.
                    String data = intent.getStringExtra("serial_data");
                    observable.listener.onSerialData(data);
                } else if (intent.getAction().equals("com.elrivio.appi.appismart.BT_CONN_LOST")) {
                    String errorMessage = intent.getStringExtra("error_message");
                    observable.listener.onConnectionLost(errorMessage);
                }
            }
        }
    }
}
