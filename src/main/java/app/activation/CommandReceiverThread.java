package app.activation;

import android.util.Log;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Polls commandQueue every 100 ms until stopped is set. Each command is passed to the listener's
 * handleBtMessage on the UI thread.
 */
public class CommandReceiverThread extends Thread {

    public AtomicBoolean stopped = new AtomicBoolean(false);

    public ConcurrentLinkedQueue<NamedValues> commandQueue = new ConcurrentLinkedQueue<>();

    public CommandListener listener;

    @Override
    public void run() {
        while (!stopped.get()) {
            if (!commandQueue.isEmpty()) {
                NamedValues cmd = commandQueue.poll();
                // Read once so the check and the use see the same listener. It must be an
                // AlvaNiaDashboardActivity. A command taken while no listener is set is dropped.
                CommandListener currentListener = listener;
                if (currentListener != null) {
                    AlvaNiaDashboardActivity activity = (AlvaNiaDashboardActivity)currentListener;
                    activity.runOnUiThread(()->{
                        activity.executeBtMessage(cmd);
                    });
                }
            }

            // The sleep runs after every pass, so at most one command is handled per 100 ms.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i("BtAppiCmdReceiverThread","END OF THREAD");
    }

    public interface CommandListener {

    }
}
