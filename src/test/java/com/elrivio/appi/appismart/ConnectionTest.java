package com.elrivio.appi.appismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.activation.SharedPrefsManager;
import app.alvania.bt.model.RadioDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.Accessory;

/** Connecting to an accessory from the list, against the accessory stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private AppHost host;
    private Accessory accessory;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        accessory = new Accessory("00:11:22:33:44:55", "appi test").start();
    }

    @After
    public void close() {
        accessory.stop();
        host.stop();
    }

    /** Taps the accessory's row, confirms, and runs the connection screen to its end. */
    private Intent connect(AlvaNiaListActivity list) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The item click goes to the list's listener for position 0 without any row view being
        // inflated.
        list.deviceListView.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult confirm = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ConfirmPopupMessageActivity.class.getName(), confirm.intent.getComponent().getClassName());
        assertTrue(confirm.intent.getStringExtra("message").contains("appi test"));
        // Robolectric never runs the popup, so its RESULT_OK is fed to the list by hand; only
        // after that does the list start the progress screen.
        shadowOf(list).receiveResult(confirm.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult progress = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(5, progress.requestCode);
        ProgressConnectionActivity screen = host.launch(ProgressConnectionActivity.class, progress.intent);
        // The progress screen runs the real connection on the app's threads. The 25 s limit leaves
        // room for the silent case, which the second test requires to take at least 15 s.
        AppHost.waitUntilWithin(screen::isFinishing, 25000);
        // The screen's own result code and intent are handed back unchanged, so the list reacts as
        // it would after a real return.
        shadowOf(list).receiveResult(progress.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void aConnectionThatSucceedsStoresTheDeviceAndOpensTheProtectionSettings() throws Exception {
        AlvaNiaListActivity list = host.launch(AlvaNiaListActivity.class, new Intent(host.app, AlvaNiaListActivity.class));
        connect(list);

        assertTrue(accessory.received.contains("APC01"));
        assertTrue(accessory.received.contains("APC02"));
        RadioDevice stored = new SharedPrefsManager(host.app).loadAlvaNiaList().get(0);
        assertEquals("SN00042", stored.serial);
        assertEquals("T", stored.mode);
        Intent next = host.started();
        assertEquals(ConfigProtectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SN00042", ((RadioDevice) next.getParcelableExtra("appicombt")).serial);
    }

    @Test
    public void aSilentAccessoryTimesOutAndTheListShowsTheFailure() throws Exception {
        accessory.answering = false;
        AlvaNiaListActivity list = host.launch(AlvaNiaListActivity.class, new Intent(host.app, AlvaNiaListActivity.class));
        long start = System.currentTimeMillis();
        Intent result = connect(list);

        assertTrue(System.currentTimeMillis() - start >= 15000);
        assertEquals(list.getString(R.string.error_device_connection_failed), result.getStringExtra("error_connection_reason"));
        assertEquals(list.getString(R.string.error_device_connection_failed), AppHost.snackbar(list));
        // After the failure the stored entry's serial is empty, whereas a successful connection
        // stores SN00042.
        assertTrue(new SharedPrefsManager(host.app).loadAlvaNiaList().get(0).serial.isEmpty());
    }
}
