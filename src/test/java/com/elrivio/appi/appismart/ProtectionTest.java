/*
 * Robolectric tests of the protection settings screen and its summary popup. Before each test a
 * user with a Safety licence is saved and the shared `RadioDevice` is given default features; a
 * test changes the device or the licence before calling `config()`, because the device is passed
 * as the `appicombt` extra when the activity launches. `validate` clicks the validate button and
 * returns the snackbar text. Results are read from the saved `ProtectionConfig`, from the intents
 * started, from the view model's LiveData values, and from dialog text. Some tests write a
 * configuration straight into preferences to test how the screen and popup read it back.
 */
package com.elrivio.appi.appismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;

import app.activation.SharedPrefsManager;
import app.alvania.bt.model.ProtectionConfig;
import app.alvania.bt.model.RadioDevice;
import app.alvania.bt.model.User;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** ConfigProtectionActivity and the protection summary popup. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {
    private AppHost host;
    private SharedPrefsManager prefs;
    /**
     * JUnit makes a new test instance for each test, so changes a test makes to this device do not
     * carry over; its address is what the dashboard later receives as `bt_address`.
     */
    private final RadioDevice device = new RadioDevice("SN00042", "appi test", "00:11:22:33:44:55");

    @Before
    public void open() throws Exception {
        host = new AppHost();
        prefs = new SharedPrefsManager(host.app);
        // Every test starts with a Safety licence; the Control test calls `licence` again to save
        // a second user after this one.
        licence(User.LicenceCategory.Safety);
        device.ptiStatus = 1;
        device.autoAcceptCall = true;
        device.isPublic = true;
    }

    @After
    public void close() {
        host.stop();
    }

    /**
     * Only the email and licence category are set on the saved user.
     */
    private void licence(User.LicenceCategory category) {
        User user = new User();
        user.email = "ann@example.org";
        user.licenceType = category;
        prefs.saveUser(user);
    }

    /**
     * Each call launches a new activity, which reads the device as it stands at that moment.
     */
    private ConfigProtectionActivity config() {
        return host.launch(ConfigProtectionActivity.class, new Intent(host.app, ConfigProtectionActivity.class).putExtra("appicombt", device));
    }

    /**
     * The result is whatever snackbar is showing after the click, so a validation that passes may
     * return no message at all.
     */
    private String validate(ConfigProtectionActivity screen) {
        // the previous Snackbar times out first, so the new one shows at once
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        screen.validateButton.performClick();
        // Draining the looper lets the snackbar, dialog or activity start posted by the click take
        // place before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        return AppHost.snackbar(screen);
    }

    @Test
    public void eachMissingFieldIsRefusedThenAValidFormIsSavedAndOpensTheDashboard() {
        ConfigProtectionActivity screen = config();
        // The checks run in this order: group name, then phone number, then phone format, then
        // mail format, so each step fixes one field to reach the next message.
        assertEquals(screen.getString(R.string.groupe_name_required), validate(screen));
        screen.groupNameEdit.setText("Team A");
        // Choosing the me type makes the saved `protectionType` 2, and the phone toggle makes a
        // phone number required.
        screen.meTypeToggle.performClick();
        screen.phoneToggle.performClick();
        assertEquals(screen.getString(R.string.phone_number_required), validate(screen));
        // A short national fragment fails the format check, while the full international number
        // passes it.
        screen.phoneNumberInput.setNumber("06 12");
        assertEquals(screen.getString(R.string.phone_format_incorrect), validate(screen));
        screen.phoneNumberInput.setNumber("+33612345678");
        screen.mailToggle.performClick();
        screen.mailAddressEdit.setText("boss.example.org");
        // GPS is switched on before the mail checks; the SMS test shows that with both providers
        // off, validation stops at a location dialog.
        shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(screen.getString(R.string.mail_format_incorrect), validate(screen));
        screen.mailAddressEdit.setText("boss@example.org");
        // With every field valid this click saves the configuration and opens the dashboard, so
        // its snackbar result is ignored.
        validate(screen);

        ProtectionConfig saved = prefs.loadProtectionConfig();
        assertEquals("Team A", saved.groupName);
        assertEquals(2, saved.protectionType);
        assertTrue(saved.alertPhoneActivated);
        assertEquals("+33612345678", saved.alertPhoneNumber);
        assertEquals("boss@example.org", saved.alertEmailAddress);
        Intent dashboard = host.started();
        assertEquals(AlvaNiaDashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("00:11:22:33:44:55", dashboard.getStringExtra("bt_address"));
    }

    @Test
    public void smsAlertsWithLocationOffAskToOpenTheLocationSettings() {
        LocationManager location = host.app.getSystemService(LocationManager.class);
        // Both providers are off, which is the case that leads to the location prompt.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ConfigProtectionActivity screen = config();
        screen.smsToggle.performClick();
        validate(screen);
        assertEquals(screen.getString(R.string.ask_location_activation), AppHost.dialog());
        // Accepting the prompt starts the system location settings through the
        // `ACTION_LOCATION_SOURCE_SETTINGS` action.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.started().getAction());
    }

    @Test
    public void theFeaturesTheDeviceLacksAreOfferedAndPassedToTheDashboard() {
        // The device now lacks auto-accept and has `ptiStatus` 0, but it stays public; that is why
        // the public-mode feature is absent from the question below.
        device.autoAcceptCall = false;
        device.ptiStatus = 0;
        ConfigProtectionActivity screen = config();
        screen.groupNameEdit.setText("Team A");
        screen.groupTypeToggle.performClick();
        // Choosing the group type shows its warning dialog at the click, before any validation.
        assertEquals(screen.getString(R.string.warning_message_protection_group), AppHost.dialog());
        validate(screen);
        String question = AppHost.dialog();
        assertTrue(question.contains(screen.getString(R.string.features_not_available_auto_accept_call)));
        assertFalse(question.contains(screen.getString(R.string.features_not_available_public_mode)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent dashboard = host.started();
        // `ArrayList` equality depends on order, so the features must arrive exactly as 2 then 1.
        assertEquals(new ArrayList<>(Arrays.asList(2, 1)), dashboard.getIntegerArrayListExtra("func_to_activate"));
    }

    @Test
    public void aDeviceWithoutPtiForcesNoProtection() {
        // A `ptiStatus` of -1 forces type 1 at launch and disables both the me and group toggles.
        device.ptiStatus = -1;
        ConfigProtectionActivity screen = config();

        assertEquals(1, (int) screen.protectionViewModel.getProtectionType().getValue());
        assertFalse(screen.meTypeToggle.isEnabled());
        assertFalse(screen.groupTypeToggle.isEnabled());
    }

    @Test
    public void aControlLicenceForcesNoProtectionAndRefusesBeepToCall() {
        ProtectionConfig stored = new ProtectionConfig();
        stored.groupName = "Team A";
        stored.protectionType = 3;
        stored.alertPhoneActivated = true;
        // The stored configuration is written straight under the `protection_config` key; `commit`
        // writes synchronously, so the screen launched below already sees it.
        prefs.preferences.edit().putString("protection_config", stored.toJSON().toString()).commit();
        licence(User.LicenceCategory.Control);
        ConfigProtectionActivity screen = config();
        // Under a Control licence the stored type 3 and the phone alert are both overridden at
        // launch: the type is forced to 1 and the phone toggle is left unchecked.
        assertEquals(1, (int) screen.protectionViewModel.getProtectionType().getValue());
        assertFalse(screen.phoneToggle.isChecked());

        screen.meTypeToggle.performClick();
        // Choosing the me type is refused with a message about a feature of the S licence.
        assertTrue(AppHost.dialog().contains(screen.getString(R.string.appi_smart_s_feature_message)));
        screen.onOffButton.performClick();
        // Even after the beep-to-call click and acceptance of the dialog that follows,
        // beep-to-call stays off and the type stays 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.protectionViewModel.getBeepToCallActivated().getValue());
        assertEquals(1, (int) screen.protectionViewModel.getProtectionType().getValue());
    }

    @Test
    public void beepToCallSwitchesOnWithASafetyLicenceAndItsHelpOpens() {
        ConfigProtectionActivity screen = config();
        // With the Safety licence a single click turns beep-to-call on, and no dialog comes
        // between.
        screen.onOffButton.performClick();
        assertTrue(screen.protectionViewModel.getBeepToCallActivated().getValue());

        screen.helpButton.performClick();
        Intent help = host.started();
        assertEquals(OkPopupMessageWithTitleActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(screen.getString(R.string.modal_info_title_beep_to_call), help.getStringExtra("title"));
        // The popup is launched from the same help intent so its message extra can be read; the
        // cast fails if that extra is not a `SpannableString`.
        OkPopupMessageWithTitleActivity popup = host.launch(OkPopupMessageWithTitleActivity.class, help);
        SpannableString message = (SpannableString) popup.getIntent().getCharSequenceExtra("message");
        assertTrue(message.toString().contains(screen.getString(R.string.modal_info_content_beep_to_call_part7)));

        // Each checkable toggle has its own help button under the `button_checkable_help` id,
        // which opens a popup with that toggle's title.
        screen.smsToggle.findViewById(R.id.button_checkable_help).performClick();
        assertEquals(screen.getString(R.string.modal_info_title_alert_sms), host.started().getStringExtra("title"));
    }

    @Test
    public void theSummaryPopupShowsTheStoredConfiguration() {
        // Phone and email alerts are stored as on, and SMS is left unset.
        ProtectionConfig stored = new ProtectionConfig();
        stored.groupName = "Team A";
        stored.protectionType = 3;
        stored.alertPhoneActivated = true;
        stored.alertPhoneNumber = "+33612345678";
        stored.alertEmailActivated = true;
        stored.alertEmailAddress = "boss@example.org";
        prefs.preferences.edit().putString("protection_config", stored.toJSON().toString()).commit();
        ProtectionInfoPopupActivity popup = host.launch(ProtectionInfoPopupActivity.class, new Intent(host.app, ProtectionInfoPopupActivity.class));

        assertTrue(popup.titleText.getText().toString().contains("Team A"));
        assertTrue(popup.titleText.getText().toString().contains(popup.getString(R.string.enabled_caps)));
        // Each state line is the alert label, a space, then the enabled or disabled text; here the
        // phone shows enabled and SMS shows disabled.
        assertEquals(popup.getString(R.string.phone_alert_type) + " " + popup.getString(R.string.enabled_caps), popup.callStateText.getText().toString());
        assertEquals(popup.getString(R.string.sms_alert_type) + " " + popup.getString(R.string.disabled_caps), popup.smsStateText.getText().toString());
        assertEquals("boss@example.org", popup.mailText.getText().toString());
    }
}
