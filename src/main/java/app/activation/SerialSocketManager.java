/*
 * Owns one RFCOMM socket to a remote Bluetooth device. run() connects and then stays on its thread
 * reading lines, while writeString sends from the caller's thread. State lives in plain fields
 * (socket, connected, stopped) plus the listening flag. Results reach the registered
 * CallEventListeners as callbacks such as onConnected, onConnectPending, onConnectError,
 * onSerialRead and onSerialIoError. The caller sets remoteDevice and adds listeners before
 * submitting the instance to an executor; disconnect closes the socket and removes one listener.
 */
package app.activation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import app.bt.contract.SocketStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SerialSocketManager implements Runnable, SocketStream {

    /**
     * Must be set before run(), which dereferences it to create the socket.
     */
    public BluetoothDevice remoteDevice;
    public BluetoothSocket socket;
    /**
     * Set true only when connect() returns without a connected socket; every error path in run()
     * sets it false. While it is true, isConnected() reports false.
     */
    public boolean stopped;

    // Copied on write, so disconnect can remove a listener while the reader thread notifies them.
    public List<CallEventListener> listeners = new CopyOnWriteArrayList<>();
    // Serial Port Profile UUID
    public static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set true after a successful connect and cleared by disconnect and by the error paths in
     * run(); writeString refuses to send without it.
     */
    public boolean connected;

    /**
     * Tracks whether onListeningStarted went out without a matching onListeningStopped, so
     * listeners hear each start and each stop once.
     */
    public boolean startNotified = false;
    /**
     * Clearing this pauses reading without closing the socket; the loop keeps running while the
     * socket is connected.
     */
    public AtomicBoolean listening = new AtomicBoolean(true);

    @Override
    public void writeString(String data) throws IOException {
        Log.i("SerialSocketManager", "writeString - "+data);
        // For example, "X" is sent as the bytes of "X\r\n" in the platform default charset.
        data = data + "\r\n";
        byte[] strByte = data.getBytes();
        if (connected && socket != null && socket.getOutputStream() != null) {
            try {
                socket.getOutputStream().write(strByte);
            } catch (IOException ex) {
                // Every write error is reported; a broken pipe also drops the socket
                if (ex.getMessage() != null && ex.getMessage().contains("Broken pipe")) {
                    // the device has been disconnected, so the socket is dropped
                    this.socket = null;
                }
                // Rethrown with the message intact so callers can test for "Broken pipe".
                throw ex;
            }
        } else {
            // Nothing is written on this path; the message records which precondition failed.
            String message = "not connected : connected="+connected;
            message = socket == null ? message + " socket=null" : message + "socket=" + socket.toString() +" socket.getOutputStream()=null" ;
            throw new IOException(message);
        }
    }

    /**
     * Gives the remote address only for a socket that is connected right now, and null otherwise;
     * ConnectionThread compares it with the target address.
     */
    public String connectedBtAddress() {

        if(socket != null && socket.isConnected() && socket.getRemoteDevice() != null)
            return socket.getRemoteDevice().getAddress();
        return null;
    }

    /**
     * The socket is cleared even when close() throws, and the link no longer counts as connected.
     * Calling this again after that only logs.
     */
    public void disconnect(CallEventListener listener) {
        Log.i("SerialSocketManager", "disconnect");
        if (listeners != null && listeners.size() > 0)
            listeners.remove(listener);
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            socket = null;
        }
    }

    /**
     * A socket that is still connecting already counts, because the field is assigned before the
     * blocking connect() returns.
     */
    public boolean isConnected() {
        return !stopped && (connected || socket != null);
    }

    @Override
    public void run() {
        Log.i("SerialSocketManager", "SerialSocketManager start run");
        try {
            // A fresh instance has stopped false, so the connect branch is taken; it is skipped
            // only when stopped is true and a connected socket exists.
            if(!stopped || socket == null || !socket.isConnected()) {
                socket = remoteDevice.createRfcommSocketToServiceRecord(serialPortUuid);
                // Blocks until the link is up or throws, and a throw lands in the catch below.
                socket.connect();
                Log.i("SerialSocketManager", "mainThread: ask connect");
                if (!socket.isConnected()) {
                    Log.i("SerialSocketManager", "mainThread: not connected");
                    stopped = true;

                    if (listeners != null && listeners.size() > 0) {
                        for (CallEventListener l : listeners) {
                            l.onConnectPending();
                        }
                    }
                    Log.i("SerialSocketManager", "SerialSocketManager end run");
                    return;
                } else {
                    Log.i("SerialSocketManager", "mainThread: connected");
                    if (listeners != null && listeners.size() > 0) {
                        for (CallEventListener l : listeners) {
                            l.onConnected();
                        }
                    }
                }

            }
        } catch (Exception e) {
            // If socket creation itself failed, socket is still null here, and the close fails
            // silently in the empty catch.
            stopped = false;
            if (listeners != null && listeners.size() > 0) {
                for (CallEventListener l : listeners) {
                    l.onConnectError(e);
                }
            }
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            socket = null;
            Log.i("SerialSocketManager", "SerialSocketManager end run");
            return;
        }

        Log.i("SerialSocketManager", "connected = true");
        connected = true;
        // Re-checks the link after marking it connected, so one that dropped in between is
        // reported through onConnectError and torn down.
        if(socket == null || !socket.isConnected()){
                stopped = false;
                connected = false;
                if (listeners != null && listeners.size() > 0) {
                    for (CallEventListener l : listeners) {
                        l.onConnectError(new Exception("Disconnected before listening"));
                    }
                }
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
                socket = null;
            Log.i("SerialSocketManager", "SerialSocketManager end run");
        }
        else {
            StringBuilder builder = new StringBuilder();
            // The loop keeps its own reference, since disconnect or a broken pipe clears the field.
            BluetoothSocket current = socket;
            try {
                byte[] buffer = new byte[1024];
                int len;
                // Polls available() so read() is only called with data waiting. The loop ends when
                // this socket disconnects or an IOException is thrown.
                while (current.isConnected()) {
                    if (listening.get()) {
                        if(!startNotified) {
                            startNotified = true;
                            if (listeners != null && listeners.size() > 0) {
                                for (CallEventListener l : listeners) {
                                    l.onListeningStarted();
                                }
                            }
                        }
                        InputStream inStream = current.getInputStream();
                        if (inStream.available() > 0) {
                            Log.i("SerialSocketManager", "stream available");
                            len = inStream.read(buffer);
                            byte[] data = Arrays.copyOf(buffer, len);
                            // Chunks can split lines, and the builder carries a partial line
                            // across reads. For example, "AB" then "C\n" gives one
                            // onSerialRead("ABC"). Only '\n' ends a line, so "OK\r\n" is delivered
                            // as "OK\r".
                            String msg = new String(data);
                            Log.i("SerialSocketManager", "stream = " + msg);

                            // every received line is handed to the listeners without its '\n'
                            for (int idx = 0; idx < msg.length(); idx++) {
                                if (msg.charAt(idx) != '\n') {
                                    builder.append(msg.charAt(idx));
                                } else {
                                    if (listeners != null && listeners.size() > 0) {
                                        for (CallEventListener l : listeners) {
                                            l.onSerialRead(builder.toString());
                                        }
                                    }
                                    builder = new StringBuilder();
                                }
                            }
                        }
                    } else if (startNotified){
                        startNotified = false;
                        if (listeners != null && listeners.size() > 0) {
                            for (CallEventListener l : listeners) {
                                l.onListeningStopped();
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                // Listeners get onListeningStopped first, if a start was announced, and then
                // onSerialIoError, before the socket is closed.
                Log.e("SerialSocketManager", "Listening thread: IOException - last strReceived = "+builder.toString(), ex);
                stopped = false;
                if (startNotified){
                    startNotified = false;
                    if (listeners != null && listeners.size() > 0) {
                        for (CallEventListener l : listeners) {
                            l.onListeningStopped();
                        }
                    }
                }
                connected = false;
                if (listeners != null && listeners.size() > 0) {
                    for (CallEventListener l : listeners) {
                        l.onSerialIoError(ex);
                    }
                }
                try {
                    current.close();
                } catch (Exception ignored) {
                }
                socket = null;
            }
        }
    }
}
