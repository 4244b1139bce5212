/*
 * Robolectric tests drive SplashScreenActivity through an AppHost, then check the popups,
 * permission requests and login requests it produces in reply to permission, Bluetooth and
 * stored-user states. Each test creates the host itself and seeds shared preferences, permission
 * denials or Bluetooth shadow state before calling launch(), so the activity starts against that
 * state. Popup answers go back to the activity through receiveResult on its shadow. Login traffic
 * is checked by counting or reading the host's requests under the "login" name.
 */
package com.elrivio.appi.appismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import app.activation.SharedPrefsManager;
import app.alvania.bt.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private AppHost host;

    /**
     * setIsBluetoothSupported is static shadow state, so it is put back to true here; otherwise a
     * test that turns support off would leave the next test without Bluetooth.
     */
    @After
    public void close() {
        host.stop();
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    private SplashScreenActivity launch() throws Exception {
        // launch() keeps a host the test already made, so setup done on host.app before launching
        // stays in effect.
        if (host == null)
            host = new AppHost();
        return host.launch(SplashScreenActivity.class, new Intent(host.app, SplashScreenActivity.class));
    }

    @Test
    public void missingPermissionsAreRequested() throws Exception {
        host = new AppHost();
        shadowOf(host.app).denyPermissions(android.Manifest.permission.SEND_SMS);
        SplashScreenActivity splash = launch();

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // 123 is the request code the activity is expected to use; the permissions-result test
        // below answers with the same code.
        assertEquals(123, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.SEND_SMS));
    }

    @Test
    public void bluetoothOffIsAskedOnAndARefusalShowsTheWarningPopupAfterWhichTheUserIsSentOnce() throws Exception {
        host = new AppHost();
        User user = new User();
        user.email = "ann@example.org";
        new SharedPrefsManager(host.app).saveUser(user);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SplashScreenActivity splash = launch();

        ShadowActivity.IntentForResult enable = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // RESULT_CANCELED stands for the user refusing to turn Bluetooth on, which should lead to
        // the warning popup.
        shadowOf(splash).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult popup = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(OkPopupMessageActivity.class.getName(), popup.intent.getComponent().getClassName());
        assertEquals(OkPopupMessageActivity.Severity.WARNING.code, popup.intent.getIntExtra("type", -1));
        assertEquals(splash.getString(R.string.popup_message_activate_bt), popup.intent.getStringExtra("message"));

        // Bluetooth is switched on and queued main-looper work is run before the popup's OK comes
        // back, so the activity sees an enabled adapter when it resumes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        host.controller.pause();
        shadowOf(splash).receiveResult(popup.intent, Activity.RESULT_OK, null);
        host.controller.resume();
        // Waits for the first login request, then settles and asserts exactly one, so a duplicate
        // send after resume fails the test.
        AppHost.waitUntil(() -> host.requests("login") > 0);
        AppHost.settle();
        assertEquals(1, host.requests("login"));
    }

    @Test
    public void aPhoneWithoutBluetoothShowsTheErrorPopup() throws Exception {
        host = new AppHost();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SplashScreenActivity splash = launch();

        ShadowActivity.IntentForResult popup = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(OkPopupMessageActivity.Severity.ERROR.code, popup.intent.getIntExtra("type", -1));
        assertEquals(splash.getString(R.string.popup_message_bt_not_found), popup.intent.getStringExtra("message"));

        shadowOf(splash).receiveResult(popup.intent, Activity.RESULT_OK, null);
        // Pausing and resuming after the OK must raise the error popup again, because the phone
        // still has no Bluetooth.
        host.controller.pause().resume();
        assertEquals(OkPopupMessageActivity.Severity.ERROR.code, shadowOf(splash).getNextStartedActivityForResult().intent.getIntExtra("type", -1));
    }

    @Test
    public void aPhoneWithoutBluetoothAnsweringThePermissionRequestShowsTheErrorPopupEachTime() throws Exception {
        host = new AppHost();
        shadowOf(host.app).denyPermissions(android.Manifest.permission.SEND_SMS);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SplashScreenActivity splash = launch();
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        splash.onRequestPermissionsResult(123, new String[]{android.Manifest.permission.SEND_SMS}, new int[]{0});
        ShadowActivity.IntentForResult popup = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(OkPopupMessageActivity.Severity.ERROR.code, popup.intent.getIntExtra("type", -1));

        shadowOf(splash).receiveResult(popup.intent, Activity.RESULT_OK, null);
        assertEquals(OkPopupMessageActivity.Severity.ERROR.code, shadowOf(splash).getNextStartedActivityForResult().intent.getIntExtra("type", -1));
    }

    @Test
    public void aStoredUserIsSentToLoginAndTheRefusalOpensTheLoginScreenAfterTwoSeconds() throws Exception {
        host = new AppHost();
        User user = new User();
        user.email = "ann@example.org";
        new SharedPrefsManager(host.app).saveUser(user);
        // The start time is taken before launch, so the 2000 ms check covers the whole run up to
        // the login screen, which runUntilRest allows up to 3000 ms to reach.
        long start = System.currentTimeMillis();
        launch();
        Activity rest = host.runUntilRest(3000);

        assertEquals("ann@example.org", host.lastRequest("login").get("mail"));
        assertEquals(LoginActivity.class, rest.getClass());
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }
}
