/*
 * Holds one shared, process-wide `ConnexionListener` that receives connection events forwarded
 * from `ConnexionReceiver`.
 */
package app.activation;

import java.util.Observable;

import app.alvania.bt.model.RadioDevice;

public class ConnexionObservable extends Observable {

    public ConnexionListener listener;

    /**
     * Created eagerly, so every caller sees the same instance and its listener.
     */
    public static ConnexionObservable instance = new ConnexionObservable();

    public interface ConnexionListener{

        void onConnexionReached(int resultCode, RadioDevice appiDevice);

        void onErrorMessage(String errorMessage);

        void onExceptionError(Exception e);

        void onTimeout();

        void onSerialData(String data);

        void onConnectionLost(String errorMessage);
    }

}
