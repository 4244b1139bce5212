/*
 * Runs the registration screen. An optional activation code is checked with the server first. The
 * contact form is then validated on the device, and two chained server calls follow: a
 * registration check and then an OTP request, after which CheckSmsActivity opens with the phone
 * number, any resend delay and any accepted licence code. Requests go out through httpComManager,
 * and results come back through onLicence, onError or onConnectionDisabled, each routed by
 * comparing the request URL. State shared across these steps lives in the fields requestIndex,
 * licenseCode, licenseType and registrationData, and in the LiveData of viewModel, which the
 * observer classes watch.
 */
package com.elrivio.appi.appismart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import app.listeners.RegisterFadeObserver;
import app.listeners.RegisterProgressObserver;
import app.listeners.RegisterStateObserver;
import app.listeners.RegisterStringObserver;
import app.activation.CryptoHelper;
import app.activation.HttpComManager;
import app.activation.LocalLogFile;
import app.activation.LogAndTraceManager;
import app.activation.SharedPrefsManager;
import app.bt.contract.ConnectionController;
import app.alvania.bt.model.User;
import app.bluetooth.ui.DialogHelper;
import app.settings.viewmodel.ViewStateHolder;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, HttpComManager.ResponseListener {
    private static final String TAG = "RegisterActivity";
    /**
     * The three callbacks route responses by exact string equality against these URLs, so each
     * must match what the manager reports. CHECK_REGISTERED and CHECK_ACTIVATION_CODE are passed
     * to sendRequest here, while ASK_OTP_CODE is only compared and its request is issued by
     * httpComManager.askOtpCode.
     */
    private static final String CHECK_REGISTERED = HttpComManager.BASE_URL + "checkregistered";
    private static final String ASK_OTP_CODE = HttpComManager.BASE_URL + "askotpcode";
    private static final String CHECK_ACTIVATION_CODE = HttpComManager.BASE_URL + "checkactivationcode";

    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    public static RegisterActivity instance;
    public HttpComManager httpComManager;
    public CryptoHelper cryptoHelper;
    public ConnectionController errorLogger;
    public TextInputLayout activationCodeLayout;
    public TextInputLayout fullNameLayout;
    public TextInputLayout companyLayout;
    public TextInputLayout departmentLayout;
    public TextInputLayout phoneLayout;
    public TextInputLayout mailLayout;
    public TextInputEditText companyNameEdt;
    public TextInputEditText activationCodeEdt;
    public TextInputEditText fullNameEdt;
    public TextInputEditText departmentEdt;
    public TextInputEditText phoneEdt;
    public TextInputEditText mailEdt;
    public Button verifyCodeButton;
    public CheckBox noActivationCodeCheck;
    public CheckBox privacyPolicyCheck;
    public User registrationData;
    public TextView cancelLink;
    public TextView choosePlanLink;
    public TextView licenceTypeView;
    public CircularProgressIndicator loadingIndicator;
    public LocalLogFile localLogFile;
    /**
     * Request id passed with every send, then incremented after the send attempt, whether or not
     * it threw. For example, the first checkRegistered goes out as 0, and the askOtpCode that its
     * OK response triggers goes out as 1.
     */
    public int requestIndex = 0;
    public ConstraintLayout mainLayout;
    public ViewStateHolder viewModel;
    /**
     * Holds the activation code only after the server accepted it, read from the field at response
     * time. Every rejection, error or no-connection result of the activation check resets it to
     * null. It is forwarded to CheckSmsActivity only when non-empty.
     */
    public String licenseCode = null;
    /**
     * Last visibility applied by toggleFormVisibility, compared against each new request so an
     * unchanged state returns early.
     */
    public boolean formVisible = false;
    /**
     * Stays Control unless an accepted activation reports a licence type containing "S". It is
     * copied into registrationData when the OTP request succeeds.
     */
    public User.LicenceCategory licenseType = User.LicenceCategory.Control;

    /**
     * Locks or unlocks only the controls tied to code verification, plus the shared choose-plan
     * link and the checkbox. The text fields are untouched. It also publishes the state to
     * viewModel.locked, the same LiveData that setFormLocked writes. The activation-code paths
     * pass it to their dialogs as the callback.
     */
    public final void setActivationLocked(boolean locked) {
        viewModel.locked.setValue(locked);
        verifyCodeButton.setEnabled(!locked);
        activationCodeLayout.setEnabled(!locked);
        noActivationCodeCheck.setEnabled(!locked);
        choosePlanLink.setEnabled(!locked);
    }

    /**
     * Lock / unlock editing
     */
    public final void setFormLocked(boolean locked) {
        // Unlike setActivationLocked, it leaves the verify button and activation code field alone.
        // It covers every contact field, its layout and the privacy checkbox.
        viewModel.locked.setValue(locked);
        noActivationCodeCheck.setEnabled(!locked);
        choosePlanLink.setEnabled(!locked);

        fullNameLayout.setEnabled(!locked);
        fullNameEdt.setEnabled(!locked);
        companyLayout.setEnabled(!locked);
        companyNameEdt.setEnabled(!locked);
        departmentLayout.setEnabled(!locked);
        departmentEdt.setEnabled(!locked);
        phoneLayout.setEnabled(!locked);
        phoneEdt.setEnabled(!locked);
        mailLayout.setEnabled(!locked);
        mailEdt.setEnabled(!locked);
        privacyPolicyCheck.setEnabled(!locked);
    }

    /**
     * Copies the form into registrationData before sending, because the OTP step in onLicence
     * reads registrationData.phoneNumber rather than the field. When reached from onClick, that
     * value is already the E.164 text. The form stays locked until a dialog callback or a
     * successful OTP response calls setFormLocked again.
     */
    public final void checkRegistered() {
        setFormLocked(true);
        registrationData.phoneNumber = phoneEdt.getText().toString();
        registrationData.email = mailEdt.getText().toString();
        registrationData.name = fullNameEdt.getText().toString();
        registrationData.company = companyNameEdt.getText().toString();
        registrationData.department = departmentEdt.getText().toString();
        try {
            HttpComManager manager = httpComManager;
            Log.i("HttpComManager", "checkRegistered");
            JSONObject params = new JSONObject();
            params.put("phone", phoneEdt.getText().toString());
            params.put("mail", mailEdt.getText().toString());
            // The device uid is sent under the key "imei".
            params.put("imei", registrationData.uid);
            manager.sendRequest(requestIndex, null, this, CHECK_REGISTERED, params);
        } catch (Exception ex) {
            Log.e(TAG, "checkRegistered - " + ex.getClass().getName(), ex);
            new DialogHelper(this, this::setFormLocked).showInternalError(ex.getClass().getName(), ex, errorLogger);
        }
        // Advances even when the send failed, so ids are never reused.
        requestIndex++;
    }

    @Override
    public void onLicence(int requestIndex, Object request, String urlRequest, HttpComManager.LicenceInfo response) {
        // Each URL has its own switch, and a code with no case does nothing, leaving the controls
        // as they were locked before the request.
        Log.i(TAG, "onReceiveResponseListener - requestIndex = " + requestIndex + " urlRequest = " + urlRequest + " response = " + response);
        if (urlRequest.equals(CHECK_REGISTERED)) {
            switch (response.code) {
                case 1: // OK
                    try {
                        // A registration OK chains straight into the OTP request. The parameter
                        // requestIndex shadows the field, so this.requestIndex is used explicitly
                        // and then advanced.
                        httpComManager.askOtpCode(this.requestIndex, this, registrationData.phoneNumber, registrationData.uid);
                    } catch (Exception ex) {
                        Log.e(TAG, "checkRegistered - " + ex.getClass().getName(), ex);
                        new DialogHelper(this, this::setFormLocked).showInternalError(ex.getClass().getName(), ex, errorLogger);
                    }
                    this.requestIndex++;
                    break;
                case 5: // WRONG DATA
                    new DialogHelper(this, this::setFormLocked).showServerError("CHECK_REGISTERED - SERVER RESPONSE : WRONG DATA");
                    break;
                case 6: // USER ALREADY REGISTERED !
                    new DialogHelper(this, this::setFormLocked).showDialog(getString(R.string.existing_contact_information), getString(R.string.existing_contact_info_message));
                    break;
            }

        } else if (urlRequest.equals(ASK_OTP_CODE)) {
            switch (response.code) {
                case 1: // OK
                    // The licence type chosen by activation is stored with the user before
                    // leaving, and the form is unlocked so it is usable if the user comes back.
                    registrationData.licenceType = licenseType;
                    new SharedPrefsManager(this).saveUser(registrationData);
                    setFormLocked(false);
                    // The resend delay travels as a double extra "remain_time" only when positive.
                    // A durationMillis of 0 omits the extra entirely.
                    double timeToResend = response.durationMillis;
                    Intent intent = new Intent(this, CheckSmsActivity.class);
                    String phone_number = "";
                    // The phone extra falls back to an empty string when the field has no
                    // Editable.
                    if (phoneEdt.getText() != null)
                        phone_number = phoneEdt.getText().toString();
                    if (timeToResend > 0)
                        intent.putExtra("remain_time", timeToResend);
                    if (licenseCode != null && !licenseCode.isEmpty())
                        intent.putExtra("code_license", licenseCode);
                    intent.putExtra("phone_number", phone_number);
                    startActivity(intent);
                    break;
                case 5: // WRONG DATA
                    new DialogHelper(this, this::setFormLocked).showServerError("ASK_OTP_CODE - SERVER RESPONSE : WRONG DATA");
                    break;
                case 7: // PHONE NOT REACHABLE
                    new DialogHelper(this, this::setFormLocked).showDialog(getString(R.string.phone_unreachable_title), getString(R.string.phone_unreachable_message));
                    break;
            }

        } else if (urlRequest.equals(CHECK_ACTIVATION_CODE)) {
            switch (response.code) {
                case 1: // OK
                    // The accepted code is taken from the field at response time, not at send
                    // time. The activation controls are unlocked, and the licence category becomes
                    // Safety when the server type contains "S".
                    licenseCode = activationCodeEdt.getText().toString();
                    setActivationLocked(false);
                    licenseType = response.licenceType.contains("S") ? User.LicenceCategory.Safety : User.LicenceCategory.Control;

                    String name = response.name;
                    String phone = response.phone;
                    String mail = response.mail;
                    String company = response.company;
                    String department = response.department;
                    String licenceType = response.licenceType;

                    // Every field and the privacy box are cleared first so nothing typed earlier
                    // survives. Each value the server returns is then written in and made
                    // read-only (disabled and not focusable), while null or empty values leave
                    // their field blank and editable. For example, name "A" with phone null gives
                    // a locked name field and an empty, editable phone field.
                    fullNameEdt.setText("");
                    companyNameEdt.setText("");
                    departmentEdt.setText("");
                    phoneEdt.setText("");
                    mailEdt.setText("");
                    privacyPolicyCheck.setChecked(false);

                    fullNameEdt.setEnabled(name == null || name.isEmpty());
                    fullNameEdt.setFocusable(name == null || name.isEmpty());
                    if (name != null && !name.isEmpty())
                        fullNameEdt.setText(name);

                    phoneEdt.setEnabled(phone == null || phone.isEmpty());
                    phoneEdt.setFocusable(phone == null || phone.isEmpty());
                    if (phone != null && !phone.isEmpty())
                        phoneEdt.setText(phone);

                    mailEdt.setEnabled(mail == null || mail.isEmpty());
                    mailEdt.setFocusable(mail == null || mail.isEmpty());
                    if (mail != null && !mail.isEmpty())
                        mailEdt.setText(mail);

                    companyNameEdt.setEnabled(company == null || company.isEmpty());
                    companyNameEdt.setFocusable(company == null || company.isEmpty());
                    if (company != null && !company.isEmpty())
                        companyNameEdt.setText(company);

                    departmentEdt.setEnabled(department == null || department.isEmpty());
                    departmentEdt.setFocusable(department == null || department.isEmpty());
                    if (department != null && !department.isEmpty())
                        departmentEdt.setText(department);

                    // The label uppercases the server type before testing for "S".
                    licenceTypeView.setText(licenceType.toUpperCase().contains("S") ? getString(R.string.license_S_activated) : getString(R.string.license_C_activated));
                    // Setting activationAccepted lets the choose-plan click go on to validation
                    // even when the no-code checkbox is unticked.
                    viewModel.activationAccepted.setValue(true);
                    break;
                case 3: // CODE EXPIRED
                    // Expired, unrecognised and wrong-data results all drop the pending code, so a
                    // rejected code is never forwarded. Their dialogs receive setActivationLocked.
                    licenseCode = null;
                    new DialogHelper(this, this::setActivationLocked).showDialog(getString(R.string.license_expired_code_title), getString(R.string.license_expired_code_message));
                    break;
                case 4: // CODE UNRECOGNIZED
                    licenseCode = null;
                    new DialogHelper(this, this::setActivationLocked).showDialog(getString(R.string.license_unrecognized_title), getString(R.string.license_unrecognized_message));
                    break;
                case 5: // WRONG DATA
                    licenseCode = null;
                    new DialogHelper(this, this::setActivationLocked).showServerError("CHECK_ACTIVATION_CODE - SERVER RESPONSE : WRONG DATA");
                    break;
            }

        }
    }

    /**
     * A transport failure on the activation check drops any pending code, just as a rejected code
     * does, and its dialog unlocks the activation controls that the check locked.
     */
    @Override
    public void onConnectionDisabled(int requestIndex, Object request, String urlRequest, Map<String, String> params) {
        if (urlRequest.equals(CHECK_ACTIVATION_CODE)) {
            licenseCode = null;
        }
        // The activation check gets setActivationLocked, and every other URL, including the OTP
        // request, gets setFormLocked.
        new DialogHelper(this, urlRequest.equals(CHECK_ACTIVATION_CODE) ? this::setActivationLocked : this::setFormLocked).showNoInternetError();
    }

    @Override
    public void onError(int requestIndex, Object request, String urlRequest, Map<String, String> params, Exception ex, String errorCode) {
        Log.i(TAG, "onReceiveErrorListener");
        // Mirrors onConnectionDisabled, but shows the server error code in the dialog.
        if (urlRequest.equals(CHECK_ACTIVATION_CODE)) {
            licenseCode = null;
        }
        new DialogHelper(this, urlRequest.equals(CHECK_ACTIVATION_CODE) ? this::setActivationLocked : this::setFormLocked).showServerError(errorCode);
    }

    @Override
    public void onBackPressed() {
        // Only email and phone are blanked before the user is saved. Name, company, department,
        // uid and licence type stay stored for the next visit. The cancel link also ends up here.
        registrationData.email = "";
        registrationData.phoneNumber = "";
        SharedPrefsManager prefsManager = new SharedPrefsManager(this);
        prefsManager.saveUser(registrationData);
        this.finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id. The privacy checkbox is registered as a click listener but has
        // no branch, so its clicks do nothing here.
        if (v.getId() == R.id.register_no_activation_code_chk) {
            viewModel.noActivationCode.setValue(noActivationCodeCheck.isChecked());

        } else if (v.getId() == R.id.register_choose_plan_link_txt) {
            Snackbar snackBar;
            // The form is submitted only when the user declared having no code or a code was
            // accepted. Checks run in a fixed order: name, raw phone, E.164 phone, email, then
            // privacy consent. The first failure shows a snackbar and returns before anything is
            // locked or sent.
            if (viewModel.noActivationCode.getValue() || viewModel.activationAccepted.getValue()) {
                String error = this.validateFullName(fullNameEdt.getText().toString());
                if (error == null) {
                    // accepted
                } else {
                    snackBar = Snackbar.make(mainLayout, error, Snackbar.LENGTH_SHORT);
                    snackBar.show();
                    return;
                }
                // The trimmed name is written back so checkRegistered reads it without surrounding
                // spaces.
                fullNameEdt.setText(fullNameEdt.getText().toString().trim());
                String phone = phoneEdt.getText().toString();
                error = this.validatePhone(phone);
                if (error != null) {
                    snackBar = Snackbar.make(mainLayout, error, Snackbar.LENGTH_SHORT);
                    snackBar.show();
                    return;
                }
                TelephonyManager tm = null ;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    tm = this.getSystemService(TelephonyManager.class);
                else {
                    String tmServiceName;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        tmServiceName = this.getSystemServiceName(TelephonyManager.class);
                    else
                        tmServiceName = Context.TELEPHONY_SERVICE;
                    if (tmServiceName != null)
                        tm = (TelephonyManager) this.getSystemService(tmServiceName);
                }
                 // Chooses the region for number parsing. The network country ISO is used when the
                 // telephony manager exists and the ISO is non-empty, uppercased with Locale.US,
                 // so "fr" becomes "FR". Otherwise the default locale's country is used.
                 String countryISO = tm == null ? Locale.getDefault().getCountry() : TextUtils.isEmpty(tm.getNetworkCountryIso()) ? Locale.getDefault().getCountry() : tm.getNetworkCountryIso().toUpperCase(Locale.US);
                // formatNumberToE164 returns null when the number cannot be parsed for that
                // region. setText(null) leaves the field empty, so the second validatePhone then
                // reports the enter-phone-number message.
                phoneEdt.setText(PhoneNumberUtils.formatNumberToE164(phone, countryISO));
                phone = phoneEdt.getText().toString();
                // The formatted text is checked again because it replaced the user's input in the
                // field.
                error = this.validatePhone(phone);
                if (error != null) {
                    snackBar = Snackbar.make(mainLayout, error, Snackbar.LENGTH_SHORT);
                    snackBar.show();
                    return;
                }
                error = this.validateEmail(mailEdt.getText().toString());
                if (error == null) {
                    // accepted
                } else {
                    snackBar = Snackbar.make(mainLayout, error, Snackbar.LENGTH_SHORT);
                    snackBar.show();
                    return;
                }
                if (privacyPolicyCheck.isChecked()) {
                    // accepted
                } else {
                    snackBar = Snackbar.make(mainLayout, R.string.accept_privacy_policy, Snackbar.LENGTH_SHORT);
                    snackBar.show();
                    return;
                }
                // The optional fields are trimmed only when they hold text; empty values pass
                // without a check.
                if (departmentEdt.getText() != null && departmentEdt.getText().length() > 0)
                    departmentEdt.setText(departmentEdt.getText().toString().trim());
                if (companyNameEdt.getText() != null && companyNameEdt.getText().length() > 0)
                    companyNameEdt.setText(companyNameEdt.getText().toString().trim());
                checkRegistered();
            } else { // complete fields
                // Shown when the user neither ticked the no-code box nor got a code accepted.
                snackBar = Snackbar.make(mainLayout, R.string.complete_fields, Snackbar.LENGTH_SHORT);
                snackBar.show();
            }

        } else if (v.getId() == R.id.register_verify_code_btn) {
            // Locks only the activation controls. Each result, failure or error path of
            // CHECK_ACTIVATION_CODE hands setActivationLocked to its dialog.
            setActivationLocked(true);
            try {
                String code = activationCodeEdt.getText().toString();
                String uid = registrationData.uid;
                HttpComManager manager = httpComManager;
                Log.i("HttpComManager", "checkActivationCode");
                JSONObject params = new JSONObject();
                params.put("activation_code", code == null ? "" : code);
                params.put("imei", uid == null ? "" : uid);
                manager.sendRequest(requestIndex, null, this, CHECK_ACTIVATION_CODE, params);
            } catch (Exception ex) {
                Log.e(TAG, "checkRegistered - " + ex.getClass().getName(), ex);
                new DialogHelper(this, this::setActivationLocked).showInternalError(ex.getClass().getName(), ex, errorLogger);
            }
            requestIndex++;

        } else if (v.getId() == R.id.register_cancel_link_txt)
            onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: httpComManager must exist before errorLogger is built at the end, and
        // viewModel must exist before the code field's watcher can fire.
        setContentView(R.layout.activity_register);
        cryptoHelper = new CryptoHelper();
        httpComManager = new HttpComManager(cryptoHelper);
        httpComManager.addListener(this);

        RegisterActivity.instance = this;
        viewModel = new ViewStateHolder();

        activationCodeLayout = findViewById(R.id.register_activation_code_lyt);
        activationCodeEdt = findViewById(R.id.register_activation_code_edt);
        // The watcher pushes the whole field text into viewModel.activationCode on every change.
        activationCodeEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                viewModel.activationCode.setValue(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mainLayout = findViewById(R.id.register_main_layout);

        verifyCodeButton = findViewById(R.id.register_verify_code_btn);
        verifyCodeButton.setOnClickListener(this);

        noActivationCodeCheck = findViewById(R.id.register_no_activation_code_chk);
        noActivationCodeCheck.setOnClickListener(this);

        licenceTypeView = findViewById(R.id.register_licence_type_retrieved);

        fullNameLayout = findViewById(R.id.register_full_name_lyt);
        fullNameEdt = findViewById(R.id.register_full_name_edt);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            fullNameEdt.setAutofillHints(View.AUTOFILL_HINT_NAME);
        fullNameEdt.setOnEditorActionListener(this);

        companyLayout = findViewById(R.id.register_company_lyt);
        companyNameEdt = findViewById(R.id.register_company_edt);

        departmentLayout = findViewById(R.id.register_company_department_lyt);
        departmentEdt = findViewById(R.id.register_company_department_edt);

        phoneLayout = findViewById(R.id.register_phone_lyt);
        phoneEdt = findViewById(R.id.register_phone_edt);
        phoneEdt.setOnEditorActionListener(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            phoneEdt.setAutofillHints(View.AUTOFILL_HINT_PHONE);

        mailLayout = findViewById(R.id.register_mail_lyt);
        mailEdt = findViewById(R.id.register_mail_edt);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            mailEdt.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        mailEdt.setOnEditorActionListener(this);

        privacyPolicyCheck = findViewById(R.id.register_privacy_policy_chk);
        privacyPolicyCheck.setOnClickListener(this);
        privacyPolicyCheck.setMovementMethod(LinkMovementMethod.getInstance());

        cancelLink = findViewById(R.id.register_cancel_link_txt);
        cancelLink.setPaintFlags(cancelLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancelLink.setOnClickListener(this);

        choosePlanLink = findViewById(R.id.register_choose_plan_link_txt);
        choosePlanLink.setOnClickListener(this);
        choosePlanLink.setPaintFlags(choosePlanLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        choosePlanLink.setOnClickListener(this);

        loadingIndicator = findViewById(R.id.register_loading);

        // The observers are attached before noActivationCode is seeded from the checkbox, so the
        // state observer receives that initial value.
        viewModel.noActivationCode.observe(this, new RegisterStateObserver(this));
        // Creates the activationCode LiveData if the holder left it null, so the observe call
        // below has a target.
        if (viewModel.activationCode == null)
            viewModel.activationCode = new MutableLiveData<>();
        viewModel.activationCode.observe(this, new RegisterStringObserver(this));
        viewModel.activationAccepted.observe(this, new RegisterProgressObserver(this));
        viewModel.locked.observe(this, new RegisterFadeObserver(this));
        viewModel.noActivationCode.setValue(noActivationCodeCheck.isChecked());

        SharedPrefsManager prefsManager = new SharedPrefsManager(this);
        // loadUser may return null when nothing is stored, in which case a fresh User is made. In
        // both cases uid is replaced with the stored or newly created id.
        registrationData = prefsManager.loadUser();
        // If no user is stored yet
        if (registrationData == null)
            registrationData = new User();
        // unique internal ID
        registrationData.uid = prefsManager.getOrCreateUid();
        localLogFile = new LocalLogFile(this);
        // Created last because it needs httpComManager and the prefs instance.
        errorLogger = new LogAndTraceManager(localLogFile, prefsManager, httpComManager);
    }

    /**
     * Show / hide the contact information fields
     */
    public final void toggleFormVisibility(boolean isChecked, boolean isLoading) {
        // The target state is visible only when isChecked is true and isLoading is false, so a
        // loading state hides the form even when checked. All six views fade together. Only
        // fullNameLayout's animator carries the listener: at start it makes the views VISIBLE when
        // showing, and at end it sets them GONE when hiding. Hiding because of loading leaves them
        // at alpha 0 without GONE. Each call installs a new listener, replacing the previous one
        // on that animator.
        Log.i(TAG, "toggleFormVisibility : isChecked=" + isChecked + " - isLoading=" + isLoading);
        if (formVisible == (isChecked && !isLoading)) {
            Log.i(TAG, "toggleFormVisibility - no change");
            return;
        }
        formVisible = isChecked && !isLoading;
        companyLayout.animate().alpha(isChecked && !isLoading ? 1f : 0f);
        departmentLayout.animate().alpha(isChecked && !isLoading ? 1f : 0f);
        phoneLayout.animate().alpha(isChecked && !isLoading ? 1f : 0f);
        mailLayout.animate().alpha(isChecked && !isLoading ? 1f : 0f);
        privacyPolicyCheck.animate().alpha(isChecked && !isLoading ? 1f : 0f);
        fullNameLayout.animate().alpha(isChecked && !isLoading ? 1f : 0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!isChecked && !isLoading) {
                            fullNameLayout.setVisibility(View.GONE);
                            companyLayout.setVisibility(View.GONE);
                            departmentLayout.setVisibility(View.GONE);
                            phoneLayout.setVisibility(View.GONE);
                            mailLayout.setVisibility(View.GONE);
                            privacyPolicyCheck.setVisibility(View.GONE);
                            choosePlanLink.setText(R.string.confirm_licence);
                        }
                        super.onAnimationEnd(animation);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (isChecked && !isLoading) {
                            fullNameLayout.setVisibility(View.VISIBLE);
                            companyLayout.setVisibility(View.VISIBLE);
                            departmentLayout.setVisibility(View.VISIBLE);
                            phoneLayout.setVisibility(View.VISIBLE);
                            mailLayout.setVisibility(View.VISIBLE);
                            privacyPolicyCheck.setVisibility(View.VISIBLE);
                            choosePlanLink.setText(R.string.select_licence);
                        }
                        super.onAnimationStart(animation);
                    }
                });
    }

    public final void updateVerifyButton(String text, Boolean isLoading) {
        // Enabled only when the text has at least five characters and nothing is loading. "1234"
        // leaves the button disabled and "12345" enables it. A null isLoading would fail on
        // unboxing.
        verifyCodeButton.setEnabled(text != null && text.length() > 4 && !isLoading);
    }

    /**
     * validate your email
     */
    public final String validateEmail(String eMail) {
        // Returns null when valid, otherwise a localised message. The empty check runs before the
        // pattern so a blank entry gets the fill-email text.
        String error = null;
        if (eMail == null || eMail.length() <= 0)
            error = this.getString(R.string.fill_email);
        else if (!Patterns.EMAIL_ADDRESS.matcher(eMail).matches())
            error = this.getString(R.string.enter_valid_email);

        return error;
    }

    /**
     * validate your fullName
     */
    public final String validateFullName(String fullName) {
        // Only emptiness is rejected, so a whitespace-only name passes.
        String error = null;
        if (fullName == null || fullName.length() <= 0)
            error = this.getString(R.string.enter_full_name);
        return error;
    }

    /**
     * validate your phone number
     */
    public final String validatePhone(String phone) {
        // Same null-or-message contract as validateEmail, with Patterns.PHONE as the format check.
        String error = null;
        if (phone == null || phone.length() <= 0)
            error = this.getString(R.string.enter_phone_number);
        else if (!Patterns.PHONE.matcher(phone).matches())
            error = this.getString(R.string.enter_valid_phone_number);
        return error;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The cast relies on only the three contact TextInputEditTexts being registered in
        // onCreate. On Done or Next, the matching layout and field get the validation message, and
        // a null message clears the error. Returning true consumes the action only when there is
        // an error, so focus stays on the invalid field. Otherwise false lets the default IME
        // handling move on.
        TextInputEditText textEdit = (TextInputEditText) v;
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            String error = "";

            if (textEdit.getId() == R.id.register_full_name_edt) {
                error = this.validateFullName(textEdit.getText().toString());
                fullNameLayout.setError(error);
                textEdit.setError(error);

            } else if (textEdit.getId() == R.id.register_phone_edt) {
                error = this.validatePhone(textEdit.getText().toString());
                phoneLayout.setError(error);
                textEdit.setError(error);

            } else if (textEdit.getId() == R.id.register_mail_edt) {
                error = this.validateEmail(textEdit.getText().toString());
                mailLayout.setError(error);
                textEdit.setError(error);
            }

            if (error != null && !error.isEmpty())
                return true;
        }
        return false;
    }
}
