/*
 * Last-chance handler for uncaught exceptions: it logs the throwable, saves it through the log and
 * trace manager backed by a local log file and shared preferences, then ends the process.
 */
package app.listeners;

import android.util.Log;

import app.activation.LocalLogFile;
import app.activation.LogAndTraceManager;
import app.activation.SharedPrefsManager;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final BaseActivity activity;

    public CrashHandler(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // Crash Error
        Log.e("BaseActivity", "uncaughtException - ", e);
        LocalLogFile localLogFile = new LocalLogFile(activity);
        SharedPrefsManager sharedPrefsManager = new SharedPrefsManager(activity);
        LogAndTraceManager logAndTraceManager = new LogAndTraceManager(localLogFile, sharedPrefsManager, null);
        // The exception is saved before the exit call, because nothing runs after System.exit.
        logAndTraceManager.saveException(e);

        // force application to finish
        System.exit(0);
    }
}
