/*
 * Base for screens that must flush stored logs and traces before continuing; it is the LogListener
 * through which LogAndTraceManager reports delivery results. resendPendingData makes this activity
 * the manager's context and hands it the stored logs. The callbacks below then report each entry's
 * outcome, and onEmpty passes control to the subclass through onReady. fillUser copies licence
 * details onto a User and persists it through the preferences manager.
 */
package app.listeners;

import android.util.Log;

import app.activation.HttpComManager.LicenceInfo;
import app.activation.LogAndTraceManager;
import app.activation.SharedPrefsManager;
import app.alvania.bt.model.LogEntry;
import app.alvania.bt.model.User;
import app.bt.contract.ConnectionController;
import app.bt.contract.ErrorHandler;

import org.json.JSONException;

/**
 * Base activity that resends pending logs and traces and reports their delivery
 */
abstract public class AbstractAuthActivity extends BaseActivity implements LogAndTraceManager.LogListener {

    /**
     * Must be a LogAndTraceManager before resendPendingData runs, because that method casts it;
     * onSaved also uses it directly to queue logs.
     */
    public ConnectionController controller;
    abstract public void onReady();

    /****************************
     * LogAndTraceManager.LogListener
     ***************************/

    @Override
    public void onSaved(LogEntry logEntry) {

        // Queues the failed entry's JSON as a KNOWN_EXCEPTION log for a later send. If serialising
        // fails, only the error is logged and nothing is queued.
        Log.i(AbstractAuthActivity.class.getSimpleName(), "logOrTraceNotReceivedCorrectly : " + logEntry.guidLocal);

        try {

            this.controller.saveLogToSendLater(
                    LogAndTraceManager.LogType.KNOWN_EXCEPTION, "reception error after sending : " + logEntry.toJSON().toString());

        } catch (JSONException e) {
            Log.e(AbstractAuthActivity.class.getSimpleName(), "logOrTraceNotReceivedCorrectly - JSONException", e);
        }
    }

    @Override
    public void onSent(LogEntry logEntry) {
        Log.i(AbstractAuthActivity.class.getSimpleName(), "logOrTraceSent : " + logEntry.guidLocal);
    }

    @Override
    public void onFailure(Exception e) {
        Log.e(AbstractAuthActivity.class.getSimpleName(), "errorEncountered", e);
    }

    @Override
    public void onEmpty() {
        Log.i(AbstractAuthActivity.class.getSimpleName(), "allLogAndTraceSent");
        // Called once no logs remain, so subclasses continue their flow from onReady.
        onReady();
    }

    /**************
     * global methods
     **************/

    public boolean resendPendingData() throws JSONException {

        // Throws ClassCastException if controller is another implementation; settingsProvider must
        // likewise be a SharedPrefsManager.
        LogAndTraceManager logAndTraceManager = (LogAndTraceManager) this.controller;
        logAndTraceManager.context = this;

        // Returns false without calling sendPending when nothing is stored; true means sending has
        // been started.
        if (((SharedPrefsManager) logAndTraceManager.settingsProvider).loadLogs().isEmpty()) {
            return false;
        } else {

            logAndTraceManager.sendPending(((SharedPrefsManager) logAndTraceManager.settingsProvider).loadLogs());

            return true;
        }
    }

    public User fillUser(User user, ErrorHandler preference, String email, LicenceInfo licence) {

        user.email = email;
        user.licence = licence.guid;
        user.expirationDate = licence.expirationDate;
        user.name = licence.name;

        // The match is case-sensitive and can be anywhere in the string: "S" or "SC" gives Safety,
        // while "C" or "s" gives Control. licenceType must be non-null.
        if (licence.licenceType.contains("S")) {
            user.licenceType = User.LicenceCategory.Safety;
        } else {
            user.licenceType = User.LicenceCategory.Control;
        }

        user.company = licence.company;
        user.department = licence.department;
        user.phoneNumber = licence.phone;

        ((SharedPrefsManager) preference).saveUser(user);

        return user;
    }

}
