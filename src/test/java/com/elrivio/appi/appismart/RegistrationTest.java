/*
 * Robolectric tests of account creation across the registration, SMS code and licence-choice
 * screens. Each test builds a fresh host and launches one screen by itself, giving it the extras
 * the previous screen passes (the phone number, and optionally a licence code) or a user saved in
 * preferences. Some requests are answered by the host's running web service; other answers are fed
 * straight to `onLicence` through `LoginTest.answer`, with a URL that names the endpoint being
 * answered. The assertions follow each step through the requests the host recorded and the intents
 * started.
 */
package com.elrivio.appi.appismart;

import static com.elrivio.appi.appismart.LoginTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.activation.HttpComManager;
import app.activation.SharedPrefsManager;
import app.alvania.bt.model.User;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Register, CheckSms and ChooseLicense: the account creation against the licence stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private AppHost host;

    @Before
    public void open() throws Exception {
        host = new AppHost();
    }

    @After
    public void close() {
        host.stop();
    }

    @Test
    public void anActivationCodeOfMoreThanFourCharactersIsCheckedAndItsRefusalShown() throws Exception {
        RegisterActivity register = host.launch(RegisterActivity.class, new Intent(host.app, RegisterActivity.class));
        // The verify button stays disabled at four characters and is enabled at five.
        register.activationCodeEdt.setText("ABCD");
        assertFalse(register.verifyCodeButton.isEnabled());
        register.activationCodeEdt.setText("ABCDE");
        assertTrue(register.verifyCodeButton.isEnabled());

        // The click sends `checkactivationcode` with the typed code, and the service's answer
        // shows the unrecognized-licence dialog.
        register.verifyCodeButton.performClick();
        AppHost.waitUntil(() -> AppHost.dialog().contains(register.getString(R.string.license_unrecognized_message)));
        assertEquals("ABCDE", host.lastRequest("checkactivationcode").get("activation_code"));

        // With the service stopped, the test waits for the verify button to be enabled again and
        // checks that the code field is enabled too, so a failed check leaves the form usable.
        host.webService.stop();
        register.verifyCodeButton.performClick();
        AppHost.waitUntil(register.verifyCodeButton::isEnabled);
        assertTrue(register.activationCodeLayout.isEnabled());
    }

    @Test
    public void theContactFormIsValidatedThenCheckedAndTheAnswersLeadToTheSmsCode() throws Exception {
        // With the network country set to `fr`, the spaced national number typed below is sent in
        // international form: the leading 0 is dropped and +33 is put in front.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("fr");
        RegisterActivity register = host.launch(RegisterActivity.class, new Intent(host.app, RegisterActivity.class));
        // Choosing to go without an activation code and then asking for a plan with an empty form
        // stops at the full-name message.
        register.noActivationCodeCheck.performClick();
        register.choosePlanLink.performClick();
        AppHost.waitUntil(() -> AppHost.snackbar(register) != null);
        assertEquals(register.getString(R.string.enter_full_name), AppHost.snackbar(register));

        register.fullNameEdt.setText("Ann Lee");
        register.phoneEdt.setText("06 12 34 56 78");
        register.mailEdt.setText("ann@example.org");
        register.privacyPolicyCheck.setChecked(true);
        register.choosePlanLink.performClick();
        // The service answers `checkregistered` with WRONG DATA, while the recorded request shows
        // the converted phone number.
        AppHost.waitUntil(() -> AppHost.dialog().contains("WRONG DATA"));
        assertEquals("+33612345678", host.lastRequest("checkregistered").get("phone"));

        // Code 1 on `checkregistered` leads to a single `askotpcode` request; code 1 on that with
        // `durationMillis` 30000 starts the SMS screen.
        register.onLicence(0, null, HttpComManager.BASE_URL + "checkregistered", answer(1));
        AppHost.waitUntil(() -> host.requests("askotpcode") == 1);
        HttpComManager.LicenceInfo sent = answer(1);
        sent.durationMillis = 30000;
        register.onLicence(0, null, HttpComManager.BASE_URL + "askotpcode", sent);
        Intent checkSms = host.started();
        assertEquals(CheckSmsActivity.class.getName(), checkSms.getComponent().getClassName());
        assertEquals("+33612345678", checkSms.getStringExtra("phone_number"));
        // The remaining time travels as a double extra; the default of 0 and the delta of 0 make
        // this an exact match to 30000.
        assertEquals(30000, checkSms.getDoubleExtra("remain_time", 0), 0);
    }

    /**
     * A null licence code leaves out the `code_license` extra, which sends the verified user to
     * the licence choice instead of straight to registration.
     */
    private CheckSmsActivity checkSms(String licenceCode) {
        User user = new User();
        user.name = "Ann Lee";
        user.email = "ann@example.org";
        user.phoneNumber = "+33612345678";
        new SharedPrefsManager(host.app).saveUser(user);
        Intent intent = new Intent(host.app, CheckSmsActivity.class).putExtra("phone_number", "+33612345678");
        if (licenceCode != null)
            intent.putExtra("code_license", licenceCode);
        return host.launch(CheckSmsActivity.class, intent);
    }

    @Test
    public void aSmsCodeOfFourCharactersIsCheckedAndTheRefusalShown() throws Exception {
        CheckSmsActivity screen = checkSms(null);
        shadowOf(screen).setCurrentFocus(screen.codeInput);
        screen.codeInput.setText("123");
        assertFalse(screen.verifyButton.isEnabled());
        // Three characters keep verify disabled; four allow the `checkotpcode` request, whose
        // refusal is written to `resultText` rather than shown as a dialog.
        screen.codeInput.setText("1234");
        screen.verifyButton.performClick();

        AppHost.waitUntil(() -> screen.resultText.getText().toString().equals(screen.getString(R.string.wrong_code)));
        assertEquals("1234", host.lastRequest("checkotpcode").get("code"));
    }

    @Test
    public void theResendLinkCountsDownTenMinutesThenAsksForANewCode() throws Exception {
        CheckSmsActivity screen = checkSms(null);
        // Either 10:00 or 09:59 is accepted, because the countdown may tick once before the text
        // is read.
        assertTrue(screen.resendText.getText().toString().contains("(10:00)") || screen.resendText.getText().toString().contains("(09:59)"));
        assertFalse(screen.resendText.isClickable());

        // Advancing the main looper by ten minutes ends the countdown, after which the resend link
        // sends `askotpcode` with the stored phone number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        screen.resendText.performClick();
        AppHost.waitUntil(() -> host.requests("askotpcode") == 1);
        assertEquals("+33612345678", host.lastRequest("askotpcode").get("phone"));
    }

    @Test
    public void aVerifiedCodeGoesOnToChooseALicenceOrToRegisterWithTheActivationCode() throws Exception {
        CheckSmsActivity screen = checkSms(null);
        screen.onLicence(0, null, HttpComManager.BASE_URL + "checkotpcode", answer(1));
        assertEquals(ChooseLicenseActivity.class.getName(), host.started().getComponent().getClassName());

        // With activation code ABCDE passed in, a verified SMS code goes straight to a `register`
        // request carrying that code.
        CheckSmsActivity withCode = checkSms("ABCDE");
        withCode.onLicence(0, null, HttpComManager.BASE_URL + "checkotpcode", answer(1));
        AppHost.waitUntil(() -> host.requests("register") == 1);
        assertEquals("ABCDE", host.lastRequest("register").get("activation_code"));
    }

    @Test
    public void choosingControlSendsRegisterAndTheAnswersReturnToTheLoginScreen() throws Exception {
        User user = new User();
        user.email = "ann@example.org";
        new SharedPrefsManager(host.app).saveUser(user);
        ChooseLicenseActivity choose = host.launch(ChooseLicenseActivity.class, new Intent(host.app, ChooseLicenseActivity.class));
        // The Control link sends `register` with licence type C, and the service's answer shows
        // the unrecognized-licence dialog.
        choose.findViewById(R.id.choose_license_activate_c_lnk).performClick();
        AppHost.waitUntil(() -> AppHost.dialog().contains(choose.getString(R.string.license_unrecognized_message)));
        assertEquals("C", host.lastRequest("register").get("licence_type"));

        // Code 1 on `register` shows the Control-ready message; its negative button returns to
        // login with the saved user's email as an extra.
        choose.onLicence(0, null, HttpComManager.BASE_URL + "register", answer(1));
        assertTrue(AppHost.dialog().contains(choose.getString(R.string.license_C_ready_message)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = host.started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("ann@example.org", login.getStringExtra("email"));
    }
}
