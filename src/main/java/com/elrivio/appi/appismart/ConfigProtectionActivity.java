/*
 * Builds and saves a protection configuration from a settings screen. onCreate wires the widgets
 * so that edits flow into a shared StatusViewModel, whose observers update the screen. It then
 * seeds that model from the JSON stored under "protection_config" in the "appi_smart_key"
 * preferences, overriding it for a Control licence or for a radio whose ptiStatus is -1. onClick
 * validates the model and inputs, writes the config back to the same key, and then either opens
 * the next activity or asks through a dialog to enable radio features first. isModalDisplayed is
 * shared by showInfoPopup, onActivityResult, onSaveInstanceState and goToNextActivity, so
 * navigation is held back while an info popup is open.
 */
package com.elrivio.appi.appismart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.lifecycle.ViewModelProvider;

import app.listeners.BaseActivity;
import app.listeners.BeepToCallObserver;
import app.listeners.ConfigItemClickListener;
import app.listeners.ConfigPhoneDoneListener;
import app.listeners.ConfigPhoneFocusListener;
import app.listeners.ConfigProtectionCancelListener;
import app.listeners.ConfigProtectionChecksObserver;
import app.listeners.ConfigProtectionStatusObserver;
import app.listeners.ConfigToggleObserver;
import app.listeners.EmailAddressObserver;
import app.listeners.LaunchDashboardListener;
import app.listeners.ProtectionDialogListener;
import app.listeners.ProtectionModeObserver;
import app.listeners.ProtectionToggleObserver;
import app.location.dialog.CancelDialogListener;
import app.location.dialog.LocationSettingsListener;
import app.alvania.bt.model.ProtectionConfig;
import app.alvania.bt.model.RadioDevice;
import app.alvania.bt.model.User;
import app.settings.viewmodel.StatusViewModel;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.elrivio.appi.appismart.Views.CheckableToggleButton;
import com.elrivio.appi.appismart.Views.ToggleButton;
import com.elrivio.appi.appismart.Views.ToggleRadioGroup;

import java.util.ArrayList;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller that gets the toggle values (checked, unchecked) and creates the
 * protection object (protection config).
 */
public class ConfigProtectionActivity extends BaseActivity implements
        View.OnClickListener,
        ToggleRadioGroup.OnCheckedIdChangeListener,
        CheckableToggleButton.OnCheckedChangeListener, CheckableToggleButton.OnClickHelpListener {

    public static final int DEFAULT_CODE = 0;

    /** model data linked to this activity */
    public StatusViewModel protectionViewModel;

    // Widgets
    /** group name (user input) */
    public EditText groupNameEdit;
    /** group name layout */
    public TextInputLayout groupNameLayout;

    /** mail address (user input) */
    public EditText mailAddressEdit;

    /** mail address layout */
    public TextInputLayout mailAddressLayout;

    /** list of phone numbers */
    public ListView phoneNumberList;

    /** widget mixing a picker and a number (user input) */
    public net.rimoto.intlphoneinput.IntlPhoneInput phoneNumberInput;

    /** help button showing information about Beep To Call */
    public ImageButton helpButton;

    /** switch about phone call alert */
    public CheckableToggleButton phoneToggle;
    /** switch about sms alert */
    public CheckableToggleButton smsToggle;
    /** switch about mail alert */
    public CheckableToggleButton mailToggle;

    /** protection type toggles (none, me, group) */
    public ToggleButton noneTypeToggle;
    /**
     * meTypeToggle and groupTypeToggle are disabled in onCreate when the radio passed in the
     * intent reports ptiStatus -1, at the same moment the protection type is forced to 1.
     */
    public ToggleButton meTypeToggle;
    public ToggleButton groupTypeToggle;
    /**
     * Holds the three type toggles and reports checked-id changes to this activity, which
     * registers itself as the listener in onCreate.
     */
    public ToggleRadioGroup typeToggleGroup;

    /**
     * on or off the Beep To Call option
     */
    public ImageButton onOffButton;

    /**
     * Anchor view for the validation Snackbar shown by onClick.
     */
    public ConstraintLayout mainLayout;
    /** validates the protection configuration */
    public Button validateButton;

    /**
     * Numbers shown in phoneNumberList and written back through setAlertPhoneNumberTab on
     * validation. onCreate fills it from the saved config. When nothing is saved and a number is
     * typed, it becomes a three-slot array whose first slot holds that number. Otherwise it may
     * stay null.
     */
    public String[] selectedNumbers;

    /**
     * Licence read from the JSON stored under "user". A Control licence makes the on/off button
     * show a dialog instead of toggling Beep To Call, and forces the restored config to type 1
     * with every alert off.
     */
    public User.LicenceCategory userLicence;

    /**
     * model data about the PTI radio
     */
    public RadioDevice ptiSettings;

    /**
     * True from showInfoPopup until onActivityResult receives request code 1. It is kept across
     * recreation through onSaveInstanceState, and while it is true goToNextActivity does nothing.
     */
    public boolean isModalDisplayed = false;



    public boolean isInitialized = true;

    // Execution

    /**
     * init protection page: widgets, listeners, observers, then the
     * protection config saved in the preferences.
     *
     * @param savedInstanceState state holding whether a modal is displayed
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_protection);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.config_protection_toolbar);
        setSupportActionBar(myToolbar);


        // On recreation the flag is restored under the same key that onSaveInstanceState writes,
        // so a popup that is still open keeps blocking goToNextActivity.
        if(savedInstanceState != null) {
            isModalDisplayed = savedInstanceState.getBoolean("modal_is_displayed");
        }

        // A ViewModelProvider scoped to this activity returns the same StatusViewModel across
        // configuration changes, so the LiveData values outlive a rotation.
        protectionViewModel = new ViewModelProvider(this).get(StatusViewModel.class);

        mainLayout = (ConstraintLayout) findViewById(R.id.config_protection_main_lyt);

        groupNameEdit = findViewById(R.id.config_protection_group_name_edt);
        groupNameLayout = findViewById(R.id.config_protection_group_name_lyt);
        // Every edit of the group name is posted to the view model. postValue delivers it later on
        // the main thread, so getGroupName can still hold the previous text right after an edit.
        groupNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                protectionViewModel.groupName.postValue(s.toString());
            }
        });
        groupNameLayout = findViewById(R.id.config_protection_group_name_lyt);

        noneTypeToggle = (ToggleButton) findViewById(R.id.config_protection_none_type_tgl);
        meTypeToggle = (ToggleButton) findViewById(R.id.config_protection_me_type_tgl);
        groupTypeToggle = (ToggleButton) findViewById(R.id.config_protection_group_type_tgl);
        typeToggleGroup = (ToggleRadioGroup) findViewById(R.id.config_protection_type_tgl_grp);
        // Toggles and groups call back into this activity, so the activity must implement every
        // listener interface it passes itself to.
        typeToggleGroup.setOnCheckedIdChangeListener(this);

        phoneToggle = (CheckableToggleButton) findViewById(R.id.config_protection_phone_toggle_btn);
        // Each alert toggle reports both checked changes and help clicks here. Help clicks go
        // through onClickHelpListener to showInfoPopup, which has content only for the sms and
        // mail toggles, so a help click on phoneToggle opens nothing.
        phoneToggle.setOnCheckedChangeListener(this);
        phoneToggle.setOnClickHelpListener(this);

        smsToggle = (CheckableToggleButton) findViewById(R.id.config_protection_sms_toggle_btn);
        smsToggle.setOnCheckedChangeListener(this);
        smsToggle.setOnClickHelpListener(this);

        mailToggle = (CheckableToggleButton) findViewById(R.id.config_protection_mail_toggle_btn);
        mailToggle.setOnCheckedChangeListener(this);
        mailToggle.setOnClickHelpListener(this);

        phoneNumberList = (ListView) findViewById(R.id.config_protection_phone_number_lst);
        // bringToFront raises the list in its parent's drawing order, so it is drawn above the
        // sibling views it overlaps.
        phoneNumberList.bringToFront();
        phoneNumberList.setOnItemClickListener(new ConfigItemClickListener(this));

        phoneNumberInput =  findViewById(R.id.config_protection_phone_number_intl);
        phoneNumberInput.setOnKeyboardDone(new ConfigPhoneDoneListener(this));
        phoneNumberInput.setOnValidityChange(new ConfigPhoneFocusListener(this));

        mailAddressLayout = findViewById(R.id.config_protection_mail_address_lyt);
        mailAddressEdit = findViewById(R.id.config_protection_mail_address_edt);


        // Unlike the group name, email edits use setValue. getEmailAddress therefore matches the
        // text at once, which the email checks in onClick read.
        mailAddressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                protectionViewModel.emailAddress.setValue(s.toString());
            }
        });

        helpButton = (ImageButton) findViewById(R.id.config_protection_option_btc_help_img_btn);
        // The help, on/off and validate buttons all route to onClick, which dispatches by view id.
        helpButton.setOnClickListener(this);

        onOffButton = (ImageButton) findViewById(R.id.config_protection_option_btc_on_off_img_btn);
        onOffButton.setOnClickListener(this);

        validateButton = (Button) findViewById(R.id.config_protection_validate_btn);
        validateButton.setOnClickListener(this);

        // Each LiveData gets its own observer tied to this activity's lifecycle. Once the activity
        // is started, an observer receives the current value and then every later change, so the
        // values set below reach the widgets through these observers.
        protectionViewModel.getGroupName().observe(this, new ConfigProtectionStatusObserver(this));
        protectionViewModel.getProtectionType().observe(this, new ProtectionModeObserver(this));
        protectionViewModel.getPhoneAlertActivated().observe(this, new ConfigProtectionChecksObserver(this));

        protectionViewModel.getSmsAlertActivated().observe(this, new ProtectionToggleObserver(this));
        protectionViewModel.getEmailAlertActivated().observe(this, new ConfigToggleObserver(this));
        protectionViewModel.getEmailAddress().observe(this, new EmailAddressObserver(this));
        protectionViewModel.getBeepToCallActivated().observe(this, new BeepToCallObserver(this));

        // This is the same preferences file and "protection_config" key that the save in onClick
        // reads and writes.
        SharedPreferences preferences =
                getSharedPreferences("appi_smart_key", Context.MODE_PRIVATE);

        ProtectionConfig protectionConfigSaved = null;

        // A missing, empty or unparsable "user" entry leaves user null after this block.
        String userJson = preferences.getString("user", null);
        User user;
        if (userJson != null && !userJson.isEmpty()) {
            try {
                user = User.fromJSON(new JSONObject(userJson));
            } catch (JSONException e) {
                Log.e("SharedPreferencesMgr", "getProtectionConfig: JSONException", e);
                user = null;
            }
        } else {
            user = null;
        }
        userLicence = user.licenceType;

        String protectionConfigJson = preferences.getString("protection_config", null);
        if (protectionConfigJson != null) {
            Log.i("SharedPreferencesMgr", "getProtectionConfig : " + protectionConfigJson);
        }
        // An empty or unparsable saved config leaves protectionConfigSaved null, which takes the
        // else branch that builds a config from current values.
        if (protectionConfigJson != null && !protectionConfigJson.isEmpty()) {
            try {
                protectionConfigSaved = ProtectionConfig.fromJSON(new JSONObject(protectionConfigJson));
            } catch (JSONException e) {
                Log.e("SharedPreferencesMgr", "getProtectionConfig: JSONException", e);
            }
        }

        Log.i("ConfigProtectionAct",
                "onCreate - protectionConfigSaved != null ? " + (protectionConfigSaved != null));

        if (protectionConfigSaved != null) {
            // The group name is posted rather than set, so the model holds it only after the main
            // looper runs the pending update.
            if(protectionConfigSaved.groupName != null) protectionViewModel.groupName.postValue(protectionConfigSaved.groupName);

            protectionViewModel.protectionType.setValue(protectionConfigSaved.protectionType);

            // For protection type 1 the saved alert flags, number and address are not copied in,
            // so the model keeps its own values for them.
            if (protectionConfigSaved.protectionType != 1) {
                protectionViewModel.setPhoneAlertActivated(protectionConfigSaved.alertPhoneActivated);
                protectionViewModel.setSmsAlertActivated(protectionConfigSaved.alertSmsActivated);
                protectionViewModel.setEmailAlertActivated(protectionConfigSaved.alertEmailActivated);
                if(protectionConfigSaved.alertPhoneNumber != null)
                    phoneNumberInput.setNumber(protectionConfigSaved.alertPhoneNumber);
                if (protectionConfigSaved.alertEmailAddress != null)
                    protectionViewModel.emailAddress.setValue(protectionConfigSaved.alertEmailAddress);
            }

            // Beep To Call, the phone number and the email address are restored for every
            // protection type. The number and the address are copied here only when they are not
            // empty.
            protectionViewModel.setBeepToCallActivated(protectionConfigSaved.beepToCallActivated);
            if (protectionConfigSaved.alertPhoneNumber != null && !protectionConfigSaved.alertPhoneNumber.isEmpty())
                phoneNumberInput.setNumber(protectionConfigSaved.alertPhoneNumber);
            if (protectionConfigSaved.alertEmailAddress != null && !protectionConfigSaved.alertEmailAddress.isEmpty())
                protectionViewModel.emailAddress.setValue(protectionConfigSaved.alertEmailAddress);
            // The saved number table becomes the adapter's backing array, one row per element in
            // the platform's simple list layout.
            selectedNumbers = protectionConfigSaved.getAlertPhoneNumberTab();

            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, selectedNumbers);
            phoneNumberList.setAdapter(adapter);


            // A Control licence overrides what was just restored: the type becomes 1 and phone,
            // sms, email and Beep To Call are all set off in the model.
            if (userLicence == User.LicenceCategory.Control) {
                protectionViewModel.protectionType.setValue(1);
                protectionViewModel.setPhoneAlertActivated(false);
                protectionViewModel.setSmsAlertActivated(false);
                protectionViewModel.setEmailAlertActivated(false);
                protectionViewModel.setBeepToCallActivated(false);
            }
        }
        else {
            // With nothing saved, a config is built from the model's current values and the input
            // fields. It follows the same rules as the save in onClick, including reading the
            // alert fields only when the type is not 1.
            ProtectionConfig config = new ProtectionConfig();
            config.groupName = groupNameEdit.getText().toString();
            config.protectionType = protectionViewModel.getProtectionType().getValue();
            if(config.protectionType != 1) {
                config.alertPhoneActivated = protectionViewModel.getPhoneAlertActivated().getValue();
                config.alertSmsActivated = protectionViewModel.getSmsAlertActivated().getValue();
                config.alertEmailActivated = protectionViewModel.getEmailAlertActivated().getValue();

                if (config.alertPhoneActivated || config.alertSmsActivated) {
                    if (phoneNumberInput.getNumber() != null && !phoneNumberInput.getNumber().equals("")) {
                        config.setAlertPhoneNumber(phoneNumberInput.getNumber());
                        // Only index 0 is filled; the other two slots of the three-element array
                        // stay null.
                        selectedNumbers = new String[3];
                        selectedNumbers[0] = phoneNumberInput.getNumber();
                    }
                }

                if (config.alertEmailActivated) {
                    config.alertEmailAddress = mailAddressEdit.getText().toString();
                }
            }
            config.beepToCallActivated = protectionViewModel.getBeepToCallActivated().getValue();
        }
        // The radio model comes from the "appicombt" parcelable extra. Later steps read
        // ptiSettings.address and its status flags, so they need this extra to have been present.
        Intent intentGot = getIntent();
        if (intentGot.hasExtra("appicombt")) {
            ptiSettings = intentGot.getParcelableExtra("appicombt");

            // A radio with ptiStatus -1 forces protection type 1 and disables the me and group
            // toggles. This runs after the saved config is restored, so it wins over it.
            if (ptiSettings.ptiStatus == -1)
            {
                protectionViewModel.protectionType.setValue(1);
                meTypeToggle.setEnabled(false);
                groupTypeToggle.setEnabled(false);
            }
        }
    }


    /**
     * Starts nextActivity, or the dashboard when it is null, with the radio address under
     * "bt_address", then finishes this screen so back navigation skips it. While isModalDisplayed
     * is true the call is dropped, not queued. onClick calls it with null after a successful save.
     */
    public final void goToNextActivity(Intent nextActivity) {
        Log.i("ConfigProtectionAct", "goToNextActvity");
        if (!isModalDisplayed) {
            Intent intentInternal = nextActivity;
            if (intentInternal == null) {
                intentInternal = new Intent(this, AlvaNiaDashboardActivity.class);
            }

            intentInternal.putExtra("bt_address", ptiSettings.address);

            startActivity(intentInternal);
            finish();
        }
    }

    /**
     * saves whether a modal is displayed
     *
     * @param savedInstanceState state receiving the modal status
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The key must match the one onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("modal_is_displayed", isModalDisplayed);
    }

    /**
     * handles the Beep To Call on/off, help and validate buttons
     *
     * @param v button clicked
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.config_protection_option_btc_on_off_img_btn) {
            // With a Control licence the toggle is refused and a dialog explains why. Otherwise
            // the current Beep To Call value is inverted, which needs the LiveData to already hold
            // a value because getValue is unboxed.
            if (userLicence != null && userLicence == User.LicenceCategory.Control) {
                showFeatureUnavailableDialog();
            }
            else {
                protectionViewModel.setBeepToCallActivated(!protectionViewModel.getBeepToCallActivated().getValue());
            }
        }
        else if (v.getId() == R.id.config_protection_option_btc_help_img_btn) {
            // The help button maps to the Beep To Call branch of showInfoPopup, which bolds parts
            // of the message.
            showInfoPopup(v);
        }
        else if (v.getId() == R.id.config_protection_validate_btn) {
            // Location is checked only when sms or email alerts are on. If neither the GPS nor the
            // network provider is enabled, a dialog offers the location settings and validation
            // stops before anything is saved.
            if (protectionViewModel.getSmsAlertActivated().getValue() || protectionViewModel.getEmailAlertActivated().getValue()) {
                LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = false;
                boolean network_enabled = false;
                // Each provider query has its own try block, so a failure on one still lets the
                // other be read. A failed query counts as disabled because the flag keeps its
                // false start value.
                if (mLocationManager != null) {
                    try {
                        gps_enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        Log.i("Permissions", "getLocation - gps_enabled = " + gps_enabled);
                    } catch (Exception ex) {
                        Log.e("Permissions", "getLocation - mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)", ex);
                    }
                    try {
                        network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                        Log.i("Permissions", "getLocation - network_enabled = " + network_enabled);
                    } catch (Exception ex) {
                        Log.e("Permissions", "getLocation - mLocationManager" +
                                ".isProviderEnabled(LocationManager.NETWORK_PROVIDER)", ex);
                    }
                }

                // Example: GPS off and network on gives true inside the parentheses, so no dialog
                // appears and validation goes on.
                if (!(gps_enabled || network_enabled)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.ask_location_activation)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes_all_caps, new LocationSettingsListener(this))
                            .setNegativeButton(R.string.no_all_caps, new CancelDialogListener());

                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
            }
            // errorProtection starts as the group-name message when getGroupName is null or empty,
            // and as null otherwise. Only a non-empty getGroupName lets the remaining checks run.
            String errorProtection = (protectionViewModel.getGroupName().getValue() == null || protectionViewModel.getGroupName().getValue().isEmpty())
                    ?getString(R.string.groupe_name_required)
                    :null;
            if (errorProtection == null || errorProtection.isEmpty()) {
                // For protection type 1 these alert checks are skipped, and only the Beep To Call
                // checks below still apply.
                if (protectionViewModel.getProtectionType().getValue() != 1) {
                    Log.i("ConfigProtectionAct" , "phoneNumberIntl.getNumber() = " + (phoneNumberInput.getNumber() == null ? "null" : phoneNumberInput.getNumber()));
                    Log.i("ConfigProtectionAct" , "phoneNumberIntl.getText() = " + (phoneNumberInput.getText() == null ? "null" : phoneNumberInput.getText()));
                    Log.i("ConfigProtectionAct" , "phoneNumberIntl.getPhoneNumber() = " + (phoneNumberInput.getPhoneNumber() == null ? "null" : phoneNumberInput.getPhoneNumber()));
                    Log.i("ConfigProtectionAct" , "phoneNumberIntl.isValid() = " + phoneNumberInput.isValid());
                    // Checks run in order and the first failure wins: missing number, then invalid
                    // number, then missing email, then malformed email. Example: sms on and the
                    // number "" gives phone_number_required, and the format test is never reached.
                    if (
                            (protectionViewModel.getPhoneAlertActivated().getValue() || protectionViewModel.getSmsAlertActivated().getValue())
                            &&
                                    (phoneNumberInput.getNumber() == null
                                            || phoneNumberInput.getNumber().isEmpty())
                            )
                        errorProtection = getString(R.string.phone_number_required);
                    else if (
                            (protectionViewModel.getPhoneAlertActivated().getValue() || protectionViewModel.getSmsAlertActivated().getValue())
                            &&
                                    !phoneNumberInput.isValid()
                    )
                        errorProtection = getString(R.string.phone_format_incorrect);
                    else if (protectionViewModel.getEmailAlertActivated().getValue()
                            &&
                            (protectionViewModel.getEmailAddress().getValue() == null
                                    || protectionViewModel.getEmailAddress().getValue().isEmpty())
                    )
                        errorProtection = getString(R.string.email_required);
                    else if (protectionViewModel.getEmailAlertActivated().getValue()
                            &&
                            !android.util.Patterns.EMAIL_ADDRESS.matcher(protectionViewModel.getEmailAddress().getValue()).matches()
                    )
                        errorProtection = getString(R.string.mail_format_incorrect);
                }
                // Beep To Call checks, whatever the protection type
                if (errorProtection == null) {
                    // Runs for every type, but only if no earlier check failed. Beep To Call needs
                    // a number, and Beep To Call or the phone alert needs a valid one. Example:
                    // type 1 with Beep To Call on and a number that fails isValid gives
                    // phone_number_wrong_format.
                    if (protectionViewModel.getBeepToCallActivated().getValue()
                            &&
                            (phoneNumberInput.getNumber() == null
                                    || phoneNumberInput.getNumber().isEmpty())
                    ) {
                        errorProtection = getString(R.string.phone_number_required);
                    }
                    else if ((protectionViewModel.getBeepToCallActivated().getValue()
                            || protectionViewModel.getPhoneAlertActivated().getValue())
                            &&
                            !phoneNumberInput.isValid()
                    ) {
                        errorProtection = getString(R.string.phone_number_wrong_format);
                    }
                }
            }

            // Any message is shown in a short Snackbar, and the stored config is left unchanged.
            if (errorProtection != null && !errorProtection.isEmpty()) {
                Snackbar.make(mainLayout,
                        errorProtection,
                        Snackbar.LENGTH_SHORT)
                        .show();
            }
            else {
                SharedPreferences preferences =
                        getSharedPreferences("appi_smart_key", Context.MODE_PRIVATE);
                // Starts from a fresh config and replaces it with the stored one when that parses,
                // so fields this screen does not edit keep their saved values.
                ProtectionConfig config = new ProtectionConfig();
                String savedJson = preferences.getString("protection_config", null);
                if (savedJson != null) {
                    Log.i("SharedPreferencesMgr", "getProtectionConfig : " + savedJson);
                }
                ProtectionConfig savedConfig = null;
                if (savedJson != null && !savedJson.isEmpty()) {
                    try {
                        savedConfig = ProtectionConfig.fromJSON(new JSONObject(savedJson));
                    } catch (JSONException e) {
                        Log.e("SharedPreferencesMgr", "getProtectionConfig: JSONException", e);
                    }
                }
                if (savedConfig != null) {
                    // a config is saved: it is read again and updated
                    String savedJsonAgain = preferences.getString("protection_config", null);
                    if (savedJsonAgain != null) {
                        Log.i("SharedPreferencesMgr", "getProtectionConfig : " + savedJsonAgain);
                    }
                    if (savedJsonAgain != null && !savedJsonAgain.isEmpty()) {
                        try {
                            config = ProtectionConfig.fromJSON(new JSONObject(savedJsonAgain));
                        } catch (JSONException e) {
                            Log.e("SharedPreferencesMgr", "getProtectionConfig: JSONException", e);
                            config = null;
                        }
                    } else {
                        config = null;
                    }
                }
                // The number table is written first, and the assignments below then overwrite the
                // fields this screen edits.
                config.setAlertPhoneNumberTab(selectedNumbers);

                // The group name comes from the text field, the same text the watcher posts to the
                // model.
                config.groupName = groupNameEdit.getText().toString();
                config.protectionType = protectionViewModel.getProtectionType().getValue();
                // For type 1 the alert flags, number and address keep whatever the stored config
                // already held.
                if(config.protectionType != 1) {
                    config.alertPhoneActivated = protectionViewModel.getPhoneAlertActivated().getValue();
                    config.alertSmsActivated = protectionViewModel.getSmsAlertActivated().getValue();
                    config.alertEmailActivated = protectionViewModel.getEmailAlertActivated().getValue();


                    // The phone number is stored when a phone or sms alert is on, and again below
                    // when Beep To Call is on, so it is written when any of the three needs it.
                    if (config.alertPhoneActivated || config.alertSmsActivated) {
                        config.setAlertPhoneNumber(phoneNumberInput.getNumber());
                    }

                    if (config.alertEmailActivated) {
                        config.alertEmailAddress = mailAddressEdit.getText().toString();
                    }                }

                config.beepToCallActivated = protectionViewModel.getBeepToCallActivated().getValue();
                if (config.beepToCallActivated) {
                    config.setAlertPhoneNumber(phoneNumberInput.getNumber());
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the next read of "protection_config" already sees this JSON.
                Log.i("SharedPreferencesMgr", "setProtectionConfig " + config.toJSON());
                preferences.edit()
                        .putString("protection_config", config.toJSON().toString()).apply();

                // Goes straight on for type 1, or when the radio already has ptiStatus 1,
                // auto-accept call and public mode all set. Otherwise each missing feature adds a
                // request code and a message part.
                if (protectionViewModel.getProtectionType().getValue() == 1
                        || (
                                ptiSettings.ptiStatus == 1
                                &&
                                        ptiSettings.autoAcceptCall
                                        &&
                                        ptiSettings.isPublic
                        )
                ) {
                    goToNextActivity(null);
                }
                else {
                    Log.i("ConfigProtectionAct", "askToActivatePtiFeatures");
                    String message = getString(R.string.features_not_available_start);
                    // Request codes are added in a fixed order: 2 when auto-accept call is off, 3
                    // when public mode is off, 1 when ptiStatus is not 1. Example: ptiStatus 0,
                    // autoAcceptCall true and isPublic false yields [3, 1], with the public-mode
                    // and PTI message parts.
                    ArrayList<Integer> requestsToSend = new ArrayList();
                    if (!ptiSettings.autoAcceptCall) {
                        Log.i("ConfigProtectionAct", "askToActivatePtiFeatures - add AutoAcceptCall CMD at first");
                        requestsToSend.add(2);
                        message += getString(R.string.features_not_available_auto_accept_call);
                    }
                    if (!ptiSettings.isPublic) {
                        Log.i("ConfigProtectionAct", "askToActivatePtiFeatures - add Public CMD at first");
                        requestsToSend.add(3);
                        message += getString(R.string.features_not_available_public_mode);
                    }
                    if (ptiSettings.ptiStatus != 1) {
                        Log.i("ConfigProtectionAct", "askToActivatePtiFeatures - add PTI CMD at first");
                        requestsToSend.add(1);
                        message += getString(R.string.features_not_available_pti);
                    }

                    message += getString(R.string.features_not_available_end);

                    // Yes hands the request list to LaunchDashboardListener and No goes to
                    // ProtectionDialogListener. setCancelable(false) stops back or an outside
                    // touch from closing the dialog without a choice.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes_all_caps, new LaunchDashboardListener(this, requestsToSend))
                            .setNegativeButton(R.string.no_all_caps, new ProtectionDialogListener(this));

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    //--------------------------------------------------------------<helper>--------------------------------------------------------------

    /**
     * Show information about sms and mail alerts or Beep To Call.
     *
     * @param v button clicked
     */
    public final void showInfoPopup(View v) {
        // Only the sms toggle, the mail toggle and the Beep To Call help button have content. Any
        // other view returns before starting anything, so isModalDisplayed stays unchanged.
        Intent intent = new Intent(this, OkPopupMessageWithTitleActivity.class);
        SpannableString s;
        if (v.getId() == R.id.config_protection_sms_toggle_btn) {
            intent.putExtra("title", getString(R.string.modal_info_title_alert_sms));
            s = new SpannableString(getString(R.string.modal_info_content_alert_sms));

            intent.putExtra("message", s);
        }
        else if (v.getId() == R.id.config_protection_mail_toggle_btn) {
            intent.putExtra("title", getString(R.string.modal_info_title_alert_email));
            s = new SpannableString(getString(R.string.modal_info_content_alert_email));

            intent.putExtra("message", s);
        }
        else if (v.getId() == R.id.config_protection_option_btc_help_img_btn) {
            intent.putExtra("title", getString(R.string.modal_info_title_beep_to_call));

            String part1 = getString(R.string.modal_info_content_beep_to_call_part1);
            String part2 = getString(R.string.modal_info_content_beep_to_call_part2);
            String part3 = getString(R.string.modal_info_content_beep_to_call_part3);
            String part4 = getString(R.string.modal_info_content_beep_to_call_part4);
            String part5 = getString(R.string.modal_info_content_beep_to_call_part5);
            String part6 = getString(R.string.modal_info_content_beep_to_call_part6);
            String part7 = getString(R.string.modal_info_content_beep_to_call_part7);
            String part8 = getString(R.string.modal_info_content_beep_to_call_part8);

            // The eight parts are joined in order. Parts 2, 5 and 7 are then bolded from the first
            // position where indexOf finds each of them in the whole message.
            String allMesages = String.format("%s%s%s%s%s%s%s%s"
                    , part1, part2, part3, part4, part5, part6, part7, part8);

            s = new SpannableString(allMesages);
            // Each span covers start up to start plus length with exclusive ends, so text later
            // inserted at either edge would not be bolded.
            s.setSpan(new StyleSpan(Typeface.BOLD), allMesages.indexOf(part2), allMesages.indexOf(part2) + part2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new StyleSpan(Typeface.BOLD), allMesages.indexOf(part5), allMesages.indexOf(part5) + part5.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new StyleSpan(Typeface.BOLD), allMesages.indexOf(part7), allMesages.indexOf(part7) + part7.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            intent.putExtra("message", s);
        } else {
            return;
        }

        // Request code 1 ties this popup to onActivityResult, which clears the flag. The flag is
        // set after the launch, but on the main thread, so no result can arrive in between.
        startActivityForResult(intent, 1);
        isModalDisplayed = true;
    }

    /**
     * Show a dialog box telling the feature is not available for the user's licence.
     */
    public final void showFeatureUnavailableDialog() {
        // The single OK button hands this activity to ConfigProtectionCancelListener. The Beep To
        // Call value is not toggled on this path.
        AlertDialog.Builder builder;
        {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.appi_smart_s_feature_title))
                    .setMessage(R.string.appi_smart_s_feature_message)
                    .setPositiveButton(R.string.ok, new ConfigProtectionCancelListener(this));
        }
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Shows a red border only when isScan or isPair is true and the number fails isValid;
     * otherwise it shows the white border. Example: isScan true, isPair false and a valid number
     * gives white.
     */
    public final void updatePhoneInputStyle(boolean isScan, boolean isPair) {
        if ((isScan || isPair) && !phoneNumberInput.isValid()) {
            phoneNumberInput.setBackgroundResource(R.drawable.back_red_border_orange);
        }
        else {
            phoneNumberInput.setBackgroundResource(R.drawable.back_white_border_orange);
        }
    }

//--------------------------------------------------------------<Overrides on listeners>--------------------------------------------------------------

    /**
     * when the info popup is closed, the modal is no longer displayed
     * ({@link #isModalDisplayed})
     *
     * @param requestCode request of the closed popup
     * @param resultCode unused data
     * @param data unused data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("ConfigProtectionAct", "onActivityResult");
        // Check which request we're responding to
        if (requestCode == 1) {
            isModalDisplayed = false;
        }
    }

    /**
     * Shows the info popup of the toggle button whose help was clicked.
     *
     * @param v the button clicked
     */
    @Override
    public void onClickHelpListener(View v) {
        Log.i("ConfigProtectionAct", "onClickHelpListener");
        showInfoPopup(v);
    }

    /**
     * On every key release, the number list is hidden when the phone input is valid and shown
     * otherwise. The event then goes on to the default handling, whose result is returned.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("ConfigProtectionAct", "onKeyUp - phoneNumberIntl.isFocused() ? " + phoneNumberInput.isFocused());
        phoneNumberList.setVisibility(phoneNumberInput.isValid() ? View.GONE : View.VISIBLE);

        return super.onKeyUp(keyCode, event);
    }

}
