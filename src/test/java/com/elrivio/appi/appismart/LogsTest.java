/*
 * Robolectric tests of how log and trace entries are kept on the phone, sent, and kept when
 * sending fails, plus how a crash is recorded. The manager under test is the login activity's
 * `controller`, cast to `LogAndTraceManager`. `open` adds one navigation trace and one error log,
 * so every test starts with exactly two pending entries in `SharedPrefsManager.loadLogs()` and a
 * `log/Trace.log` file under the external files directory. Each test then either sends
 * (`resendPendingData`), feeds an answer to `onLicence`, moves the log folder, or raises a crash
 * through `CrashHandler`, and counts the pending entries afterwards.
 */
package com.elrivio.appi.appismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.activation.HttpComManager;
import app.activation.LogAndTraceManager;
import app.activation.SharedPrefsManager;
import app.alvania.bt.model.LogEntry;
import app.listeners.CrashHandler;

import java.io.File;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logs and traces kept on the phone, sent to the web service, and crashes kept. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private AppHost host;
    private LoginActivity login;
    private LogAndTraceManager logs;
    private SharedPrefsManager prefs;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        login = host.launch(LoginActivity.class, new Intent(host.app, LoginActivity.class));
        // The cast assumes the login activity's controller is the log manager; any other type
        // would throw `ClassCastException` during setup.
        logs = (LogAndTraceManager) login.controller;
        prefs = new SharedPrefsManager(host.app);
        // Both calls add to the pending store, which is why the tests start from a count of two.
        logs.logCategory(LogAndTraceManager.LogCategory.NAVIGATION, "screen opened");
        logs.saveLogToSendLater(LogAndTraceManager.LogType.ERROR, "something failed");
    }

    @After
    public void close() {
        host.stop();
    }

    @Test
    public void pendingEntriesLeaveThePhoneOneAtATimeAndTheStoreEmpties() throws Exception {
        assertTrue(new File(host.app.getExternalFilesDir(null), "log/Trace.log").exists());
        assertEquals(2, prefs.loadLogs().size());
        assertTrue(login.resendPendingData());

        // The wait holds until both entries have reached the service and an activity has started;
        // the trace entry goes to `trace` and the error to `log`.
        AppHost.waitUntil(() -> host.webService.entries.size() == 2 && host.started() != null);
        assertTrue(prefs.loadLogs().isEmpty());
        assertEquals(1, host.requests("trace"));
        assertEquals("something failed", host.lastRequest("log").get("message"));
        assertEquals(prefs.getOrCreateUid(), host.lastRequest("log").get("imei"));
    }

    @Test
    public void anEntryWhoseSendingFailsStaysPending() throws Exception {
        host.webService.stop();
        login.resendPendingData();
        // With the service down there is no change to poll for, so the test waits a fixed two
        // seconds and then drains the main looper before counting.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, prefs.loadLogs().size());
    }

    @Test
    public void anEntryTheServerDoesNotAcknowledgeIsQueuedAgain() throws Exception {
        // The entry with type 1 is answered as if its `trace` send came back with code 0, passing
        // its `guidLocal` so the answer can be matched to it.
        LogEntry sent = prefs.loadLogs().values().stream().filter(e -> e.type == 1).findFirst().get();
        HttpComManager.LicenceInfo refused = new HttpComManager.LicenceInfo();
        refused.code = 0;
        logs.onLicence(111, sent.guidLocal, HttpComManager.BASE_URL + "trace", refused);

        // The total stays at two, and among the entries is a reception-error message that names
        // the refused entry's guid.
        assertEquals(2, prefs.loadLogs().size());
        assertTrue(prefs.loadLogs().values().stream().anyMatch(e -> e.message.startsWith("reception error after sending") && e.message.contains(sent.guidLocal.toString())));
    }

    @Test
    public void entriesAreStillKeptWhenTheLogFolderCannotBeCreated() throws Exception {
        // Pointing the file at two nested folders that do not exist shows that entries still reach
        // the pending store, which grows from two to four.
        logs.localFile.directory = new File(host.app.getExternalFilesDir(null), "missing/deeper");
        logs.logCategory(LogAndTraceManager.LogCategory.NAVIGATION, "list opened");
        logs.saveLogToSendLater(LogAndTraceManager.LogType.ERROR, "another failure");

        assertEquals(4, prefs.loadLogs().size());
    }

    @Test
    public void aCrashIsKeptAsAnErrorLogAndEndsTheProcess() throws Exception {
        // A temporary security manager catches `System.exit`, so the crash handler can run without
        // ending the test JVM.
        SecurityManager previous = System.getSecurityManager();
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // The status is recorded, and the `SecurityException` stops the exit; the catch
                // block below then swallows it.
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            new CrashHandler(login).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }

        // The -1 sentinel fails this assertion if the handler never called exit, and it also
        // checks that the exit status was 0.
        assertEquals(0, exitStatus[0]);
        // The crash is stored as an entry with category 2 whose message begins with the
        // exception's message.
        assertTrue(prefs.loadLogs().values().stream().anyMatch(e -> e.category == 2 && e.message.startsWith("boom")));
    }
}
