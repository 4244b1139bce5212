/*
 * Sends one preset message through the service's socket on its own thread, waiting first if it
 * starts within `delayMillis` of `startTime`.
 */
package app.activation;

import android.util.Log;

import com.elrivio.appi.appismart.BluetoothConnectionService;

public class CommandSenderThread extends Thread {

    public BluetoothConnectionService service;

    public String message;

    /**
     * Must be set before `start()`; if left at 0, the elapsed time is huge and no wait happens.
     */
    public long startTime;

    final public long delayMillis;

    public CommandSenderThread(BluetoothConnectionService service, long delayMillis) {
        this.service = service;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        Log.i("BtAppiCmdSenderReceiver","run: Start thread");
        if (message == null || message.isEmpty()) {
            Log.i("BtAppiCmdSenderReceiver","mMessageBtFormattedParam == null || mMessageBtFormattedParam.isEmpty(): params undefined");
            return;
        }
        // The sleep lasts the full delay, not what is left of it: with a delay of 500 ms and 200
        // ms elapsed, it still sleeps 500 ms.
        if (System.currentTimeMillis() - startTime <= delayMillis) {

            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // An interrupted sleep is logged and the message is still written.
                Log.e("BtAppiCmdSenderReceiver", "run -  Thread.sleep", e);
            }
        }
        service.writeStringToSocket(message);
    }
}
