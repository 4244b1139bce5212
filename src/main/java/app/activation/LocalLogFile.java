/*
 * Writes log and trace entries as text into a "log" folder under the app's external files
 * directory. logOrTrace picks the target from the entry's type and category and builds a
 * timestamped line. Shared files go through appendToFile, while each error gets its own file
 * through saveLogFile. Both open their file with openLogFile, which creates the folder on demand
 * and opens in append mode. The directory set in the constructor is read on every write.
 */
package app.activation;

import android.content.Context;
import android.util.Log;

import app.alvania.bt.model.LogEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class LocalLogFile {
    private static final String LOG = "LocalSaveLog";
    /**
     * Set once from getExternalFilesDir(null); openLogFile builds every log path under it.
     */
    public File directory;
    private static final String TRACE_LOGFILE_NAME = "Trace.log";
    private static final String INFO_LOGFILE_NAME = "Info.log";
    private static final String WARNING_LOGFILE_NAME = "Warning.log";
    private static final String ALERT_LOGFILE_NAME = "Alert.log";
    private static final String NAV_PREFIX = "NAV";
    private static final String LOG_DIR_NAME = "log";

    public LocalLogFile(Context context) {
        directory = context.getExternalFilesDir(null);
    }

    /**
     * Returns the written line for shared files, the file name for errors, and null when the type
     * is neither 0 nor 1 or the log folder could not be made. Type 1 goes to Trace.log; type 0 is
     * routed by category: 3 to Warning.log, 4 to Alert.log, 2 to a new Error file, the rest to
     * Info.log.
     */
    public String logOrTrace(final LogEntry logOrTrace) throws IOException {
        String result = null;

        switch (logOrTrace.type)
        {
            // trace
            case 1:
                // category 1 is navigation
                if(logOrTrace.category == 1)
                    result = formatTrace(logOrTrace, NAV_PREFIX );
                else
                    result = formatTrace(logOrTrace, "" );
                break;
            // log
            case 0:
                switch (logOrTrace.category)
                {
                    // any other category is written as info
                    default:
                        // The pattern gives year-month-day, two dashes, then
                        // hour-minute-second-millisecond, so each line reads "<stamp> :
                        // <message>".
                        SimpleDateFormat logTimestamp = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss-SSS");
                        String formatedEntry = logTimestamp.format(logOrTrace.date) + " : " + logOrTrace.message;
                        result = appendToFile(INFO_LOGFILE_NAME, formatedEntry);
                        break;
                    // warning
                    case 3:
                        logTimestamp = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss-SSS");
                        formatedEntry = logTimestamp.format(logOrTrace.date) + " : " + logOrTrace.message;
                        result = appendToFile(WARNING_LOGFILE_NAME, formatedEntry);
                        break;
                    // error: one file per entry, the file name is returned
                    case 2:
                        logTimestamp = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss-SSS");
                        // The millisecond stamp keeps names apart; two errors in the same
                        // millisecond share one file, and the second is appended to it.
                        String filename = "Error-" + logTimestamp.format(logOrTrace.date) + ".log";
                        formatedEntry = logOrTrace.message;
                        result = saveLogFile(filename, formatedEntry);
                        break;
                    // alert
                    case 4:
                        logTimestamp = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss-SSS");

                        formatedEntry = logTimestamp.format(logOrTrace.date) + " : " + logOrTrace.message;
                        result = appendToFile(ALERT_LOGFILE_NAME, formatedEntry);
                        break;
                }
                break;
        }
        return result;
    }

    public final String formatTrace(LogEntry trace, String prefix) throws IOException {
        SimpleDateFormat traceTimestamp = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss-SSS");
        // With prefix "NAV" the line reads "<stamp> : NAV - <message>"; an empty prefix gives
        // "<stamp> : <message>" with no dash.
        String formatedEntry = traceTimestamp.format(trace.date) + " : " + (prefix.isEmpty()?"":prefix+" - ") + trace.message;
        return appendToFile(TRACE_LOGFILE_NAME, formatedEntry);
    }

    /**
     * Returns null when the folder neither exists nor can be created; otherwise the caller owns
     * the open writer and must close it. mkdir creates only the last level, so directory itself
     * must already exist.
     */
    public final FileWriter openLogFile(String filename) throws IOException {
        FileWriter sw = null;
        Log.i(LOG, "createLocalFileIfDoesntExist");

        //creer le dossier pour sauvegarder les logs si necessaire
        File logDir = new File(directory + "/" + LOG_DIR_NAME);
        boolean result = logDir.exists();
        if (!result) {
            result = logDir.mkdir();
        }

        //si le dossier est OK
        if (result) {
            //mon fichier est dans le repertoire logDir
            File file = new File(directory, File.separator + LOG_DIR_NAME + File.separator + filename);
            //open in append mode
            sw = new FileWriter(file, true);
        }
        return sw;
    }

    /**
     * Each entry is followed by the platform line separator, and the text passed in is returned
     * unchanged. Without a log folder nothing is written and null is returned.
     */
    public final String appendToFile(String filename, String text) throws IOException {
        FileWriter sw = openLogFile(filename);
        if (sw == null)
            return null;
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(sw);
            bw.write(text);
            bw.newLine();

        } finally {
            if (bw != null) {
                // Closing the BufferedWriter flushes it and also closes the wrapped FileWriter.
                bw.close();
            }
        }
        return text;
    }

    /**
     * Writes text with no trailing line break and returns filename once the write has returned. An
     * IOException is logged and rethrown, and the writer is still closed in finally.
     */
    private String saveLogFile(String filename, String text) throws IOException {
        String result = null;
        FileWriter sw = openLogFile(filename);
        if (sw == null)
            return result;
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(sw);
            bw.write(text);
            result = filename;
        } catch (IOException e) {
            Log.e(LOG, "saveSurveyData - IOException - Message:\r\n" + e.getMessage());
            throw e;
        } finally {
            if (bw != null) {
                bw.close();
            }
        }
        return result;
    }
}
