/*
 * Robolectric tests that drive the login screen two ways: by typing into its fields and clicking,
 * or by calling its answer callbacks (`onLicence`, `onConnectionDisabled`, `onError`) directly
 * with made-up answers. The tests then check the dialog or snackbar text, the requests the host
 * recorded, the activity started, and the user saved in shared preferences. `open` builds a fresh
 * host and a `LoginActivity` before every test, and `close` stops the host after it. The static
 * `answer` helper is imported by `RegistrationTest`, so its signature is shared.
 */
package com.elrivio.appi.appismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import app.activation.HttpComManager;
import app.activation.SharedPrefsManager;
import app.alvania.bt.model.User;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The host launches the activities and runs the web service they talk to; the tests read its
     * recorded requests and started intents.
     */
    private AppHost host;
    private LoginActivity login;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        login = host.launch(LoginActivity.class, new Intent(host.app, LoginActivity.class));
    }

    @After
    public void close() {
        host.stop();
    }

    /**
     * Only `code` is set and every other field keeps its default, so a test that needs more, as
     * with the granted licence below, fills those fields itself.
     */
    static HttpComManager.LicenceInfo answer(int code) {
        HttpComManager.LicenceInfo info = new HttpComManager.LicenceInfo();
        info.code = code;
        return info;
    }

    /**
     * This follows the user's own path: the address is typed into the field and the click does the
     * checking and sending.
     */
    private void connectWith(String mail) {
        login.mailEdit.setText(mail);
        login.connectButton.performClick();
    }

    @Test
    public void aMalformedEmailIsRefusedOnTheSpot() throws Exception {
        connectWith("ann.example.org");
        // The test polls for the snackbar instead of reading it right after the click, so it does
        // not depend on when the message is posted.
        AppHost.waitUntil(() -> AppHost.snackbar(login) != null);

        assertEquals(login.getString(R.string.mail_format_incorrect), AppHost.snackbar(login));
        // Zero recorded `login` requests shows that the malformed address was refused before
        // anything left the phone.
        assertEquals(0, host.requests("login"));
    }

    @Test
    public void aWellFormedEmailIsSentAndTheServersRefusalShown() throws Exception {
        connectWith("ann@example.org");
        // No answer is scripted here; the running web service answers the request, and that answer
        // leads to the wrong-credentials dialog.
        AppHost.waitUntil(() -> AppHost.dialog().contains(login.getString(R.string.login_wrong_credentials)));

        assertEquals("ann@example.org", host.lastRequest("login").get("mail"));
        // The `imei` field carries the uid from `getOrCreateUid`, and the test checks it equals
        // the value read back after sending.
        assertEquals(new SharedPrefsManager(login).getOrCreateUid(), host.lastRequest("login").get("imei"));
    }

    @Test
    public void eachAnswerCodeShowsItsMessage() {
        // The URL argument tells `onLicence` which request is being answered: codes 8, 3 and 5 are
        // tried against `login`, and code 7 against `askchangephone`.
        String login_ = HttpComManager.BASE_URL + "login";
        login.onLicence(0, null, login_, answer(8));
        assertTrue(AppHost.dialog().contains(login.getString(R.string.login_not_yet_activated)));
        login.onLicence(0, null, login_, answer(3));
        assertTrue(AppHost.dialog().contains(login.getString(R.string.login_licence_exipired)));
        login.onLicence(0, null, login_, answer(5));
        // Code 5 is matched against the literal text WRONG DATA rather than a string resource.
        assertTrue(AppHost.dialog().contains("WRONG DATA"));
        login.onLicence(0, null, HttpComManager.BASE_URL + "askchangephone", answer(7));
        assertTrue(AppHost.dialog().contains(login.getString(R.string.email_unreachable)));

        // The address is typed first because the user saved on a granted login takes its email
        // from this field, as the final assertion shows.
        login.mailEdit.setText("ann@example.org");
        HttpComManager.LicenceInfo granted = answer(1);
        granted.licenceType = "S";
        granted.guid = "L-1";
        login.onLicence(0, null, login_, granted);
        assertEquals(AlvaNiaListActivity.class.getName(), host.started().getComponent().getClassName());
        assertEquals("ann@example.org", new SharedPrefsManager(login).loadUser().email);
    }

    @Test
    public void withoutNetworkTheOfflineChoiceIsOfferedOnlyForAnUnexpiredLicence() throws Exception {
        host.webService.stop();
        connectWith("ann@example.org");
        AppHost.waitUntil(() -> AppHost.dialog().contains(login.getString(R.string.login_no_internet)));

        login.credentials.name = "Ann";
        login.credentials.licence = "L-1";
        login.credentials.expirationDate = new Date(System.currentTimeMillis() + 86400000L);
        // With the expiry one day ahead (86400000 ms), a lost connection offers offline mode with
        // the credentials' name formatted in, and a server error offers it with the error code
        // formatted in.
        login.onConnectionDisabled(0, null, HttpComManager.BASE_URL + "login", null);
        assertTrue(AppHost.dialog().contains(String.format(login.getString(R.string.login_ask_off_line_mode), "Ann")));
        login.onError(0, null, HttpComManager.BASE_URL + "login", null, new Exception(), "500");
        assertTrue(AppHost.dialog().contains(String.format(login.getString(R.string.login_server_error_offline_mode), "500")));

        // Moving the expiry one day into the past turns the same two calls into the
        // expired-licence message and a plain server-error text, built by appending the code
        // rather than by formatting it.
        login.credentials.expirationDate = new Date(System.currentTimeMillis() - 86400000L);
        login.onConnectionDisabled(0, null, HttpComManager.BASE_URL + "login", null);
        assertTrue(AppHost.dialog().contains(login.getString(R.string.login_licence_exipired)));
        login.onError(0, null, HttpComManager.BASE_URL + "login", null, new Exception(), "500");
        assertEquals(login.getString(R.string.login_server_error) + "500", AppHost.dialog());
    }

    @Test
    public void theTransferCodeIsAskedByEmailThenSentWithChangePhone() throws Exception {
        login.mailEdit.setText("ann@example.org");
        // Code 2 on a login answer asks whether to move the account to this phone; the positive
        // button sends `askchangephone` with this phone's uid.
        login.onLicence(0, null, HttpComManager.BASE_URL + "login", answer(2));
        assertTrue(AppHost.dialog().startsWith(login.getString(R.string.phone_not_associated)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> host.requests("askchangephone") == 1);
        assertEquals(new SharedPrefsManager(login).getOrCreateUid(), host.lastRequest("askchangephone").get("imei"));
        // The transfer-code layout is checked only after the main looper is drained, so that work
        // posted after the answer has run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, login.transferCodeLayout.getVisibility());

        // A first click with the transfer code empty only asks for it; the second click sends
        // `changephone` carrying the typed code.
        login.connectButton.performClick();
        assertTrue(AppHost.dialog().contains(login.getString(R.string.enter_transfer_code)));
        login.transferCodeEdit.setText("X42");
        login.connectButton.performClick();
        AppHost.waitUntil(() -> AppHost.dialog().contains(login.getString(R.string.transfer_code_unrecognized)));
        assertEquals("X42", host.lastRequest("changephone").get("code"));
    }

    @Test
    public void iHaveACodeSwitchesToTransferMode() {
        login.onLicence(0, null, HttpComManager.BASE_URL + "login", answer(2));
        // The negative button skips the email request and shows the transfer-code entry at once,
        // relabelling the connect button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, login.transferCodeLayout.getVisibility());
        assertEquals(login.getString(R.string.transfer_process), login.connectButton.getText().toString());
    }

    @Test
    public void theCreateAccountLinkOpensRegistrationAndKeepsTheLoginScreen() {
        login.createAccountText.performClick();

        assertEquals(RegisterActivity.class.getName(), host.started().getComponent().getClassName());
        // Registration is started on top of the login screen, which is not finishing, so the login
        // screen remains underneath.
        assertFalse(login.isFinishing());
    }
}
