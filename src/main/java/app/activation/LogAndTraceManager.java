/*
 * Records logs and traces both in local files through LocalLogFile and in a pending store, keyed
 * by guidLocal, that SharedPrefsManager loads and saves. It then uploads the pending entries one
 * at a time through HttpComManager. sendPending sends a single entry with request code 123; when
 * HttpComManager calls onLicence, the acknowledged entry is removed and the remaining store is
 * passed back to sendPending. The chain runs until the store is empty, when onEmpty fires, or
 * until a step reports onFailure. listeners and context are public fields the caller assigns, and
 * every listener loop allows listeners to be null.
 */
package app.activation;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import app.alvania.bt.model.LogEntry;
import app.bt.contract.ConnectionController;
import app.bt.contract.ErrorHandler;
import app.bt.contract.WriteCallback;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class LogAndTraceManager implements ConnectionController, HttpComManager.ResponseListener {
    public List<LogListener> listeners;
    public ErrorHandler settingsProvider;
    public LocalLogFile localFile;
    public Context context;
    public WriteCallback logSender;


    /**
     * logCategory maps NAVIGATION to trace category 1, which gets the NAV prefix, and OTHER to 2.
     */
    public enum LogCategory {
        OTHER,
        NAVIGATION
    }

    /**
     * saveLogOffline maps these to log categories, so KNOWN_EXCEPTION lands in Warning.log and
     * OTHER in Info.log.
     */
    public enum LogType {
        OTHER,
        ERROR,
        KNOWN_EXCEPTION,
        ALERT
    }

    /**
     * Each callback is invoked on every registered listener in list order.
     */
    public interface LogListener {
        void onSaved(LogEntry log);
        void onSent(LogEntry log);
        void onFailure(Exception e);
        void onEmpty();
    }

    public LogAndTraceManager (LocalLogFile localFile, ErrorHandler settingsProvider, WriteCallback logSender){
        this.localFile = localFile;
        this.settingsProvider = settingsProvider;

        this.logSender = logSender;
        // The sender is cast to HttpComManager, so any other WriteCallback implementation fails here.
        if(this.logSender !=null)
            ((HttpComManager)this.logSender).addListener(this);
    }

    /**
     * Writes the local file, then queues the entry for upload; a JSON failure is only logged, and
     * the entry is returned either way.
     */
    public LogEntry saveLogToSendLater(LogType logType, String message) {
        LogEntry logEntry = saveLogOffline(logType, message);
        try {
            persist(logEntry);
        } catch (JSONException ex) {
            Log.e("LogAndTraceManager", "saveLogMessageOfflineToSendLater - saveLogAndTraceInSharedPref(logMessage) ", ex);
        }
        return logEntry;
    }

    /**
     * Writes only the local file and never queues the entry, so it is not uploaded; an IOException
     * is logged and swallowed.
     */
    public LogEntry saveLogOffline(LogType logType, String message) {
        // log categories: 1 other, 2 error, 3 warning, 4 alert
        int category = 1;
        switch (logType)
        {
            case ERROR:
                category = 2;
                break;
            case KNOWN_EXCEPTION:
                category = 3;
                break;
            case ALERT:
                category = 4;
                break;
        }
        // Type 0 marks a log rather than a trace. settingsProvider must be a SharedPrefsManager.
        LogEntry logMessage = new LogEntry(0, category,message , new Date(), ((SharedPrefsManager) settingsProvider).getOrCreateUid());
        try {
            localFile.logOrTrace(logMessage);
        } catch (IOException ex) {
            Log.e("LogAndTraceManager", "saveLogMessageOfflineOnly - localSaveFile.logOrTrace(logMessage);", ex);
        }
        return logMessage;
    }

    public LogEntry saveException(Throwable exception) {
        // Category 2 makes LocalLogFile put each exception in its own Error file; the text is the
        // exception message, CRLF, then the stack trace.
        LogEntry logException = new LogEntry(0, 2, String.format("%s\r\n%s", exception.getMessage(), Log.getStackTraceString(exception)), new Date(), ((SharedPrefsManager) settingsProvider).getOrCreateUid());
        try {
            localFile.logOrTrace(logException);
        } catch (IOException ex) {
            Log.e("LogAndTraceManager", "saveExceptionOfflineOnly - localSaveFile.logOrTrace(logException)", ex);
        }
        try {
            persist(logException);
        } catch (JSONException ex) {
            Log.e("LogAndTraceManager", "saveExceptionOfflineToSendLater - saveLogAndTraceInSharedPref(logException)", ex);
        }
        return logException;
    }

    /**
     * Reads the whole stored table, adds or replaces the entry under its guidLocal, and saves the
     * whole table back.
     */
    public final LogEntry persist(LogEntry logEntry) throws JSONException {
        Hashtable<UUID, LogEntry> logsAndTraces = ((SharedPrefsManager) settingsProvider).loadLogs();
        logsAndTraces.put(logEntry.guidLocal, logEntry);
        ((SharedPrefsManager) settingsProvider).saveLogs(logsAndTraces);
        return logEntry;
    }

    /**
     * Stored as category 4, so it goes to Alert.log as "<methodName> - <message>". Exceptions
     * propagate, and a failed local write stops the entry from being queued.
     */
    public LogEntry logMessage(String methodName, String message) throws IOException, JSONException {
        LogEntry logMessage = new LogEntry(0, 4, methodName + " - " + message, new Date(), ((SharedPrefsManager) settingsProvider).getOrCreateUid());
        localFile.logOrTrace(logMessage);
        persist(logMessage);
        return logMessage;
    }

    /**
     * Entries built here are type 1, so LocalLogFile writes them to Trace.log.
     */
    public LogEntry logCategory(LogCategory logCategory, String message) throws IOException, JSONException {
        // trace categories: 1 navigation, 2 other
        int traceType;
        switch (logCategory){
            case NAVIGATION:
                traceType = 1;
                break;
            default:
                traceType = 2;
                break;
        }
        // Unlike the log methods, errors from the local write and from persist propagate to the
        // caller.
        LogEntry trace = new LogEntry(1, traceType, message, new Date(), ((SharedPrefsManager) settingsProvider).getOrCreateUid());
        localFile.logOrTrace(trace);
        persist(trace);
        return trace;
    }

    public final void sendPending(Hashtable<UUID, LogEntry> logsAndTraces) {
        if (logsAndTraces == null || logsAndTraces.isEmpty()) {
            if (listeners != null && listeners.size() > 0)
                for (LogListener l : listeners)
                    l.onEmpty();
        }
        //send the first Log in the store
        else {
            // Hashtable key order is not insertion order, so the entry sent is arbitrary rather
            // than the oldest.
            LogEntry firstLogOrTrace = logsAndTraces.get(logsAndTraces.keys().nextElement());
            // Checked after the empty case, so an empty store still reports onEmpty without a
            // context.
            if (context == null) {
                if (listeners != null && listeners.size() > 0)
                    for (LogListener l : listeners)
                        l.onFailure(new NullPointerException("context is null"));
                return;
            }
            // An entry whose type is neither 0 nor 1 sends nothing and calls no listener, so the
            // chain stops there.
            switch (firstLogOrTrace.type) {
                // log
                case 0:
                    // onLicence later matches on request code 123 and a UUID request object, which
                    // guidLocal supplies here.
                    try {
                        ((HttpComManager) logSender).sendLog(123, firstLogOrTrace.guidLocal, context, firstLogOrTrace.category, firstLogOrTrace.date, firstLogOrTrace.message, ((SharedPrefsManager) settingsProvider).getOrCreateUid());
                    } catch (Exception e) {
                        if (listeners != null && listeners.size() > 0)
                            for (LogListener l : listeners)
                                l.onFailure(e);
                        return;
                    }

                    break;
                // trace
                case 1:
                    try {
                        ((HttpComManager) logSender).sendTrace(123, firstLogOrTrace.guidLocal, context, firstLogOrTrace.category, firstLogOrTrace.date, firstLogOrTrace.message, ((SharedPrefsManager) settingsProvider).getOrCreateUid());
                    } catch (Exception e) {
                        if (listeners != null && listeners.size() > 0)
                            for (LogListener l : listeners)
                                l.onFailure(e);
                        return;
                    }
                    break;
            }
        }
    }

    @Override
    public void onConnectionDisabled(int requestCode, Object requestObject, String url, Map<String, String> params) {
        Log.i("LogAndTraceManager", "onConnectionDisabled");
        if (listeners != null && listeners.size() > 0)
            for (LogListener l : listeners)
                l.onFailure(new NetworkErrorException("onConnectionDisabled"));
    }

    @Override
    public void onError(int requestCode, Object requestObject, String url, Map<String, String> params, Exception exception, String responseBody) {
        Log.e("LogAndTraceManager", "onReceiveErrorListener", exception);
        if (listeners != null && listeners.size() > 0)
            for (LogListener l : listeners)
                l.onFailure(exception);
    }

    @Override
    public void onLicence(int requestCode, Object requestObject, String url, HttpComManager.LicenceInfo response) {
        // Responses for any other URL are ignored.
        if (url.equals(HttpComManager.BASE_URL + "log") || url.equals(HttpComManager.BASE_URL + "trace")) {
            // 123: continue with the next pending entry, 111: stop after this one
            if (requestCode == 123 || requestCode == 111) {
                if (requestObject == null || !(requestObject instanceof UUID)) {
                    if (listeners != null && listeners.size() > 0)
                        for (LogListener l : listeners)
                            l.onFailure(new Exception("requestObjectIndex not recognized"));
                    return;
                }
                UUID requestObjectIndex = (UUID) requestObject;
                try {
                    Hashtable<UUID, LogEntry> logsAndTraces = ((SharedPrefsManager) settingsProvider).loadLogs();
                    // An unknown UUID, such as one already removed, returns without notifying
                    // anyone.
                    if (!logsAndTraces.containsKey(requestObjectIndex))
                        return;
                    LogEntry sentLogOrTrace = logsAndTraces.get(requestObjectIndex);
                    // Removed and saved before sendPending runs, so the next round cannot pick the
                    // same entry again.
                    logsAndTraces.remove(requestObjectIndex);
                    ((SharedPrefsManager) settingsProvider).saveLogs(logsAndTraces);
                    if (listeners != null && listeners.size() > 0)
                        for (LogListener l : listeners)
                            l.onSent(sentLogOrTrace);

                    if (requestCode == 111) {
                        if (listeners != null && listeners.size() > 0)
                            for (LogListener l : listeners)
                                l.onEmpty();
                    } else if (requestCode == 123)
                        sendPending(logsAndTraces);

                    // Runs after onSent and after the next send has started; it fires for any
                    // response code other than 1.
                    if(response.code != 1)
                        if (listeners != null && listeners.size() > 0)
                            for (LogListener l : listeners)
                                l.onSaved(sentLogOrTrace);


                } catch (JSONException e) {
                    if (listeners != null && listeners.size() > 0)
                        for (LogListener l : listeners)
                            l.onFailure(e);
                }
            }
        }
    }
}
