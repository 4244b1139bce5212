/*
 * Runs the SMS code step of activation: the user types the code they received, the server checks
 * it, and when the launching intent carried a license code, a registration request is chained
 * before activation ends. onCreate reads the phone number, remaining resend time and optional
 * license code from the intent, wires the views, starts the resend countdown and loads the stored
 * user with its uid. Taps on verify or resend go through HttpComManager, whose answers arrive in
 * onLicence, onError or onConnectionDisabled on this same activity. setLoading brackets each
 * request, and the dialogs get loadingCallback so they can set the loading state again.
 */
package com.elrivio.appi.appismart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.CheckSmsOkClickListener;
import app.activation.CryptoHelper;
import app.activation.HttpComManager;
import app.activation.LocalLogFile;
import app.activation.LogAndTraceManager;
import app.activation.SharedPrefsManager;
import app.bt.contract.ConnectionController;
import app.alvania.bt.model.User;
import app.bluetooth.ui.DialogHelper;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.Map;

/**
 * Cette activité appelée lorsqu'un utilisateur saisit son code d'activation
 *
 */
public class CheckSmsActivity extends AppCompatActivity implements View.OnClickListener, HttpComManager.ResponseListener {

    /**
     * Passed to showInternalError so failures can be reported; it is assigned at the very end of
     * onCreate.
     */
    public ConnectionController logManager;
    public TextView instructionText;
    public TextView resultText;
    public EditText codeInput;
    public Button verifyButton;
    public CircularProgressIndicator loadingIndicator;
    public TextView resendText;
    public TextView backLinkText;
    public DialogHelper.ResultCallback loadingCallback;
    public CryptoHelper cryptoHelper;
    public HttpComManager httpComManager;
    public User licenseInfo;
    public LocalLogFile localLogFile;
    /**
     * Null or empty means no registration step: a valid SMS code then leads straight to
     * finishActivation.
     */
    public String licenseCode;
    /**
     * Sent as the first argument of every HttpComManager request and raised after each attempt
     * (verify, resend, register), including attempts whose call threw.
     */
    public int retryCount = 0;

    /**
     * With no license code the user is sent to ChooseLicenseActivity and this screen closes.
     * Otherwise a non-cancelable dialog is shown, with one message for a Safety licence and
     * another for any other type, and its only button hands control to CheckSmsOkClickListener.
     */
    public final void finishActivation() {
        if (licenseCode == null || licenseCode.isEmpty()) {
            startActivity(new Intent(this, ChooseLicenseActivity.class));
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.license_ready_title)
                    .setMessage((licenseInfo.licenceType == User.LicenceCategory.Safety) ? R.string.license_S_ready_message
                            : R.string.license_C_ready_message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, new CheckSmsOkClickListener(CheckSmsActivity.this));
            builder.create().show();
        }
    }

    @Override
    public void onConnectionDisabled(int requestIndex, Object requestObject, String url, Map<String, String> params) {
        // The DialogHelper gets loadingCallback, so the loading state can be changed from the
        // dialog.
        new DialogHelper(this, loadingCallback).showNoInternetError();
    }

    @Override
    public void onError(int requestIndex, Object requestObject, String url, Map<String, String> params, Exception e, String errorMessage) {
        // The error text from the HTTP layer is shown as given.
        new DialogHelper(this, loadingCallback).showServerError(errorMessage);
    }

    @Override
    public void onClick(View view) {
        // The resend link is made non-clickable for as long as the countdown runs, so this guard
        // ignores taps on it until the timer ends.
        if (!view.isClickable()) return;
        if (view.getId() == R.id.check_sms_verify_code_btn) {
            setLoading(true);
            // No length check here; the button can only be tapped once the watcher has seen four
            // or more characters.
            String codeVerif = codeInput.getText().toString();
            try {
                httpComManager.checkOtpCode(retryCount, this, licenseInfo.phoneNumber, codeVerif,
                        licenseInfo.uid);
            } catch (Exception e) {
                Log.e("CheckSmsActivity", "checkRegistered - " + e.getClass().getName(),
                        e);
                new DialogHelper(this, loadingCallback).showInternalError(e.getClass().getName(), e, logManager);
            }
            // Raised even when checkOtpCode threw and the error dialog was shown.
            retryCount++;
        } else if (view.getId() == R.id.check_sms_resend_code) {
            setLoading(true);
            try {
                httpComManager.askOtpCode(retryCount, this, licenseInfo.phoneNumber,
                        licenseInfo.uid);
            } catch (Exception e) {
                Log.e("CheckSmsActivity", "checkRegistered - " + e.getClass().getName(),
                        e);
                new DialogHelper(this, loadingCallback).showInternalError(e.getClass().getName(), e, logManager);
            }
            retryCount++;
        } else if (view.getId() == R.id.check_sms_back_link_txt) {
            // The back link shares the back key's behaviour, which simply finishes the activity.
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_sms);
        cryptoHelper = new CryptoHelper();
        httpComManager = new HttpComManager(cryptoHelper);
        httpComManager.addListener(this);

        String savedPhone = getIntent().getStringExtra("phone_number");
        // Defaults to 0 when the extra is absent, which startResendCountdown turns into a
        // ten-minute wait.
        double remainingTime = getIntent().getDoubleExtra("remain_time", 0);
        Log.i("CheckSmsActivity", "onCreate - remain time = " + remainingTime);

        // Reset first, so a missing extra leaves it null and the registration step is skipped.
        licenseCode = null;
        if (getIntent().hasExtra("code_license")) {
            licenseCode = getIntent().getStringExtra("code_license");
        }
        ConstraintLayout mainLayout = findViewById(R.id.check_sms_main_layout);
        instructionText = findViewById(R.id.check_sms_instruction);
        // The phone number from the intent fills the format placeholder of the instruction string.
        instructionText.setText(String.format(getString(R.string.instruction_otp_sms), savedPhone));
        codeInput = findViewById(R.id.check_sms_verification_code);
        // Cleared before the watcher is attached: the watcher touches verifyButton, which is only
        // looked up further down.
        codeInput.setText("");
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Four characters is the threshold: from the fourth character on, the button is
                // enabled, the cursor hidden, the keyboard dismissed and focus dropped; deleting
                // back to three turns the button off again.
                verifyButton.setEnabled(s.length() >= 4);
                codeInput.setCursorVisible(s.length() < 4);
                if (s.length() >= 4) {
                    InputMethodManager inputManager =
                            (InputMethodManager) CheckSmsActivity.this
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    codeInput.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        verifyButton = findViewById(R.id.check_sms_verify_code_btn);
        verifyButton.setOnClickListener(this);
        loadingIndicator = findViewById(R.id.check_sms_loading);
        resultText = findViewById(R.id.check_sms_checked_result);
        resendText = findViewById(R.id.check_sms_resend_code);
        // ORing the flag keeps the paint flags already set and only adds the underline.
        resendText.setPaintFlags(resendText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        resendText.setOnClickListener(this);
        backLinkText = findViewById(R.id.check_sms_back_link_txt);
        backLinkText.setPaintFlags(backLinkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        backLinkText.setOnClickListener(this);

        // Every DialogHelper built in this class receives this callback, whose boolean goes
        // straight to setLoading.
        loadingCallback = new DialogHelper.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                setLoading(result);
            }
        };
        // Started before the user is loaded; the timer only changes resendText.
        startResendCountdown(remainingTime);

        SharedPrefsManager settingsManager = new SharedPrefsManager(this);
        // A missing stored user is replaced by an empty one, and the uid is filled in either way,
        // so every request sends one.
        licenseInfo = settingsManager.loadUser();
        if (licenseInfo == null) {
            licenseInfo = new User();
        }
        licenseInfo.uid = settingsManager.getOrCreateUid();
        localLogFile = new LocalLogFile(this);
        // logManager is built last. Before this point the exception reports in the click and
        // response handlers have nothing to send through.
        logManager = new LogAndTraceManager(localLogFile, settingsManager, httpComManager);
    }

    /**
     * Routes by comparing the full request URL with BASE_URL plus the endpoint name, then by the
     * numeric result code. A URL or code not handled below leaves the screen unchanged.
     */
    @Override
    public void onLicence(int requestIndex, Object requestObject, String url, HttpComManager.LicenceInfo licenceInfo) {
        Log.i("CheckSmsActivity",
                "onReceiveResponseListener - requestIndex = " + requestIndex + " urlRequest = " + url + " response = " + licenceInfo);
        if (url.equals(HttpComManager.BASE_URL + "checkotpcode")) {
            switch (licenceInfo.code) {
                case 1: // 1 : OK
                    resultText.setText(R.string.valid_code);
                    resultText.setTextColor(getResources().getColor(R.color.greenOk));
                    // Loading stays on here, because the register response will decide what comes
                    // next; the licence type goes in both type parameters.
                    if (licenseCode != null && !licenseCode.isEmpty()) {
                        try {
                            httpComManager.registerUser(retryCount, this, licenseInfo,
                                    licenseInfo.licenceType, licenseInfo.licenceType,
                                    licenseCode);
                        } catch (Exception e) {
                            Log.e("CheckSmsActivity",
                                    "checkRegistered - " + e.getClass().getName(), e);
                            new DialogHelper(this, loadingCallback).showInternalError(e.getClass().getName(),
                                    e, logManager);
                        }
                        retryCount++;
                    } else {
                        // With no license code, loading is cleared before finishActivation opens
                        // ChooseLicenseActivity.
                        setLoading(false);
                        finishActivation();
                    }
                    break;
                case 2: // 2 : NOK Not recognized
                    new DialogHelper(this, loadingCallback)
                            .showDialog(getString(R.string.phone_not_recognized_title),
                                    getString(R.string.phone_not_recognized_message));
                    break;
                case 3: // 3 : NOK Expired code
                    // Expired and wrong codes are shown inline in red, and the loading state is
                    // cleared, so the user can type again or ask for a new code.
                    setLoading(false);
                    resultText.setText(R.string.expired_code_title);
                    resultText.setTextColor(getResources().getColor(R.color.redError));
                    break;
                case 4: // 4 : NOK Bad code
                    setLoading(false);
                    resultText.setText(R.string.wrong_code);
                    resultText.setTextColor(getResources().getColor(R.color.redError));
                    break;
                case 5: // 5 : Wrong data
                    new DialogHelper(this, loadingCallback).showServerError(
                            "CHECK_OTP_CODE - SERVER RESPONSE : WRONG DATA");
                    break;
            }
        } else if (url.equals(HttpComManager.BASE_URL + "askotpcode")) {
            switch (licenceInfo.code) {
                case 1: // 1 : OK
                    setLoading(false);
                    // The user is saved only when a new code is actually sent, and the countdown
                    // restarts from the duration given by the server.
                    new SharedPrefsManager(this).saveUser(licenseInfo);
                    startResendCountdown(licenceInfo.durationMillis);
                    break;
                case 5: // 5 : Wrong data
                    new DialogHelper(this, loadingCallback).showServerError(
                            "ASK_OTP_CODE - SERVER RESPONSE : WRONG DATA");
                    break;
                case 7: // 7 : Phone unreachable
                    new DialogHelper(this, loadingCallback)
                            .showDialog(getString(R.string.phone_unreachable_title),
                                    getString(R.string.phone_unreachable_message));
                    break;
            }
        } else if (url.equals(HttpComManager.BASE_URL + "register")) {
            switch (licenceInfo.code) {
                case 1: // 1 : OK
                    // Reached only when a license code was present, so finishActivation takes its
                    // dialog branch.
                    finishActivation();
                    break;
                case 3: // 3 : NOK License expired
                    new DialogHelper(this, loadingCallback)
                            .showDialog(getString(R.string.license_expired_code_title),
                                    getString(R.string.license_expired_code_message));
                    break;
                case 4: // 4 : NOK License not recognized
                    new DialogHelper(this, loadingCallback)
                            .showDialog(getString(R.string.license_unrecognized_title),
                                    getString(R.string.license_unrecognized_message));
                    break;
                case 6: // 6 : NOK Already activated
                    new DialogHelper(this, loadingCallback)
                            .showDialog(getString(R.string.license_already_activated_title),
                                    getString(R.string.license_already_activated_message));
                    break;
                case 5: // 5 : Wrong data
                    new DialogHelper(this, loadingCallback).showServerError(
                            "REGISTER - SERVER RESPONSE : WRONG DATA");
                    break;
                case 7: // 7 : Email unreachable
                    new DialogHelper(this, loadingCallback)
                            .showDialog(getString(R.string.unreachable_email_title),
                                    getString(R.string.unreachable_email_message));
                    break;
            }
        }
    }

    /**
     * A time of exactly 0 means 10*60*1000 = 600000 ms; any other value is truncated to whole
     * milliseconds, e.g. 90500.7 becomes 90500.
     */
    public final void startResendCountdown(double remainingTime) {
        long duration;
        if (remainingTime == 0) {
            duration = 10 * 60 * 1000;
        } else {
            duration = (long) remainingTime;
        }
        // Ticks every 1000 ms; each tick redraws the label and keeps the link non-clickable, which
        // is what the isClickable check in onClick relies on.
        new CountDownTimer(duration, 1000) {
            public void onTick(long millisUntilFinished) {
                // Example: 125000 ms left gives sec = 125 % 60 = 5 and min = 2, shown as
                // "(02:05)"; minutes wrap at 60, so times of an hour or more show only the
                // remainder.
                long sec = (millisUntilFinished / 1000) % 60;
                long min = (millisUntilFinished / (1000 * 60)) % 60;
                resendText.setClickable(false);
                resendText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                resendText.setText(
                        String.format("%s (%02d:%02d)", getResources().getText(R.string.resend_code),
                                min, sec));
            }

            // At the end the link becomes clickable again, in the light colour and without the
            // time.
            public void onFinish() {
                resendText.setClickable(true);
                resendText.setTextColor(getResources().getColor(R.color.colorTextLight));
                resendText.setText(R.string.resend_code);
            }
        }.start();
    }

    /**
     * While loading, the button is disabled with an empty label and the result text is hidden.
     * Both are restored on the way out, the button enabled only for a code of four characters.
     */
    public final void setLoading(boolean loading) {
        if (loading) {
            verifyButton.setEnabled(false);
            verifyButton.setText("");
            loadingIndicator.setVisibility(View.VISIBLE);
            resultText.setVisibility(View.INVISIBLE);
        } else {
            verifyButton.setEnabled(codeInput.length() >= 4);
            verifyButton.setText(R.string.check);
            loadingIndicator.setVisibility(View.GONE);
            resultText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // No other back handling: the screen just closes, from the back key or from the back link.
        finish();
    }
}
