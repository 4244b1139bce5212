package app.activation;

import java.io.IOException;

/**
 * Receives the events of a SerialSocketManager: connection, listening state, each line read and
 * read errors.
 */
public interface CallEventListener {
    void onConnectPending();
    void onConnected();
    void onConnectError(Exception e);
    void onListeningStarted();
    void onSerialRead(String data);
    void onListeningStopped();
    void onSerialIoError(IOException e);
}
