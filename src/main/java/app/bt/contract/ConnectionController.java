/*
 * Logging contract used by the device list screen and the connection service, both backed by
 * LogAndTraceManager. Each call returns the LogEntry it created, and only logCategory declares
 * checked exceptions.
 */
package app.bt.contract;

import app.activation.LogAndTraceManager;
import app.alvania.bt.model.LogEntry;

import java.io.IOException;

import org.json.JSONException;

/**
 * Records logs and traces for the screens that hold it.
 */
public interface ConnectionController {
    LogEntry logCategory(LogAndTraceManager.LogCategory logCategory, String message) throws IOException, JSONException;
    LogEntry saveLogToSendLater(LogAndTraceManager.LogType logType, String message);
    LogEntry saveLogOffline(LogAndTraceManager.LogType logType, String message);
}
