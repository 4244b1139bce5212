/*
 * Drives the login screen. onCreate wires the e-mail and transfer-code fields to a
 * ToggleViewModel, whose loading and transfer-mode values decide the connect button's label and
 * whether it is enabled. It also restores the stored User, gives it a uid, and logs in at once if
 * the e-mail is valid. Each request goes through HttpComManager with an increasing requestIndex,
 * and its callbacks onConnectionDisabled, onError and onLicence come back here, where the URL and
 * the licence code choose a dialog. Offline mode is offered only when the user has an e-mail, a
 * non-empty licence and an expiration date in the future.
 */
package com.elrivio.appi.appismart;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;

import app.listeners.LoginCancelClickListener;
import app.bluetooth.ui.DialogHelper;
import app.listeners.LoginRetryClickListener;
import app.listeners.LoginOpenListClickListener;
import app.listeners.DialogDismissListener;
import app.listeners.LoginGoToListListener;
import app.listeners.AskChangePhoneClickListener;
import app.listeners.LoginLoadingObserver;
import app.listeners.LoginDisconnectDialogListener;
import app.listeners.LoginDisconnectRetryListener;
import app.listeners.LoginGoToListClickListener;
import app.listeners.LoginConnectingObserver;
import app.listeners.LoginSettingsListener;
import app.listeners.LoginDialogListener;
import app.listeners.LoginDismissListener;
import app.listeners.AbstractAuthActivity;
import app.activation.SharedPrefsManager;
import app.activation.CryptoHelper;
import app.activation.HttpComManager;
import app.activation.LocalLogFile;
import app.activation.LogAndTraceManager;
import app.bt.contract.ErrorHandler;
import app.alvania.bt.model.User;
import app.settings.viewmodel.ToggleViewModel;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;

/**
 * Login screen. It sends the stored or typed e-mail through HttpComManager and turns each licence
 * response code into a dialog or a move to AlvaNiaListActivity. When getTransferMode is true,
 * the connect button runs changePhone with a transfer code instead of a plain login.
 */
public class LoginActivity extends AbstractAuthActivity implements View.OnClickListener, HttpComManager.ResponseListener {

    /**
     * Points at the most recently created LoginActivity; onCreate sets it and nothing here clears
     * it.
     */
    public static LoginActivity instance = null;

    public CryptoHelper cryptoHelper;

    /**
     * Declared as ErrorHandler but holds the SharedPrefsManager built in onCreate, which is also
     * handed to LogAndTraceManager.
     */
    public ErrorHandler sharedPrefsManager;
    /**
     * The user being logged in. It is loaded from preferences or created empty, always gets a uid
     * in onCreate, and its email is replaced by the intent extra or by the mail passed to
     * authenticate.
     */
    public User credentials;

    public HttpComManager httpComManager;
    /**
     * Passed to HttpComManager with each sendUser or changePhone call. It is incremented after
     * every attempt, even one that threw, so no two requests share an index.
     */
    public int requestIndex = 0;
    public LocalLogFile localLogFile;

    // UI
    public ConstraintLayout mainLayout;
    public Button connectButton;
    public TextView versionText;
    public TextView createAccountText;
    public TextInputEditText mailEdit;
    public TextInputEditText transferCodeEdit;
    public TextInputLayout transferCodeLayout;
    /**
     * LoginSettingsListener handed to each DialogHelper this screen builds with a callback.
     */
    public DialogHelper.ResultCallback dialogCallback;
    public ToggleViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        instance = this;

        // The listener is registered before any request, so the automatic login at the end of
        // onCreate already reports back to onLicence, onError or onConnectionDisabled.
        this.cryptoHelper = new CryptoHelper();
        this.httpComManager = new HttpComManager(this.cryptoHelper);
        this.httpComManager.addListener(this);

        viewModel = new ViewModelProvider(this).get(ToggleViewModel.class);

        this.mainLayout = findViewById(R.id.login_main_lyt);

        TextInputLayout mailLayout = findViewById(R.id.login_mail_lyt);
        this.mailEdit = findViewById(R.id.login_mail_edt);
        mailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // In transfer mode the button needs both the mail and the transfer code, so both
                // fields are passed; otherwise only the mail counts.
                boolean transferMode = viewModel.getTransferMode().getValue();
                if (!transferMode) updateButtonState(editable.toString(), viewModel.getLoading().getValue());
                else updateTransferButtonState(editable.toString(), transferCodeEdit.getText().toString(), viewModel.getLoading().getValue());
            }
        });
        transferCodeLayout = findViewById(R.id.login_transfer_code_lyt);
        this.transferCodeEdit = findViewById(R.id.login_transfer_code_edt);
        this.connectButton = findViewById(R.id.login_connect_btn);
        this.connectButton.setOnClickListener(this);

        this.versionText = findViewById(R.id.login_version_txt);
        this.versionText.setText(String.format("v.%s", "3.4.7.3"));

        createAccountText = findViewById(R.id.login_create_account_txt);
        // The underline flag is ORed into the existing paint flags so the other flags are kept.
        createAccountText.setPaintFlags(createAccountText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        createAccountText.setOnClickListener(this);

        // Both observers receive this activity and react when the loading and transfer-mode values
        // change.
        this.viewModel.getLoading().observe(this, new LoginLoadingObserver(this));

        this.viewModel.getTransferMode().observe(this, new LoginConnectingObserver(this));

        this.dialogCallback = new LoginSettingsListener(this);

        SharedPrefsManager prefsManager = new SharedPrefsManager(this);
        this.sharedPrefsManager = prefsManager;
        // With no stored user, an empty User is used, so credentials is never null after this
        // block.
        this.credentials = prefsManager.loadUser();
        if(this.credentials == null) {
            this.credentials = new User();
        }
        // Every request from this screen carries this uid, including changePhone, which reads it
        // directly.
        this.credentials.uid = prefsManager.getOrCreateUid();

        // Here we replace with an extra login passed in the intent
        String extraLogin = null;
        if(getIntent().hasExtra("email")) {
            extraLogin = getIntent().getStringExtra("email");
        }
        // The extra replaces the stored e-mail only when it is non-empty; a missing, null or ""
        // extra keeps the stored one.
        if(extraLogin != null && !extraLogin.isEmpty()) {
            this.credentials.email = extraLogin;
        }

        this.localLogFile = new LocalLogFile(this);
        // The trace manager becomes the inherited controller, which showInternalError casts back
        // to save exceptions. This activity is added to its listener list, which is created first
        // when it is null.
        LogAndTraceManager traceManager = new LogAndTraceManager(this.localLogFile, this.sharedPrefsManager, this.httpComManager);
        this.controller = traceManager;
        if(traceManager.listeners == null) {
            traceManager.listeners = new ArrayList<>();
        }
        traceManager.listeners.add(this);

        // Automatic login: with a stored or passed e-mail that validateMail accepts, the request
        // is sent without a tap.
        if(this.credentials.email != null) {
            this.mailEdit.setText(this.credentials.email);
            String mailFormatError = validateMail();
            if(mailFormatError == null) {
                this.authenticate(this.credentials.email);
            }
        }

    }

    /**
     * Sets loading before sending so the button shows the connecting label. On an exception,
     * showInternalError clears loading and shows a dialog. The index is incremented in both cases.
     */
    public final void authenticate(String mail) {
        try {
            viewModel.setLoading(true);
            this.credentials.email = mail;
            this.httpComManager.sendUser(this.requestIndex, this, this.credentials);
        } catch (Exception e) {
            Log.e("LoginActivity", "authenticate - " + e.getClass().getName(), e);
            showInternalError(e.getClass().getName(), e);
        }
        this.requestIndex++;
    }

    /**
     * Records the exception through the trace manager and then chooses the dialog. Example:
     * licence "X" expiring tomorrow gives retry and offline-mode buttons; licence "" gives only
     * OK. Because of short-circuiting, expirationDate is read only after the licence check passes.
     */
    public final void showInternalError(String exceptionName, Exception e) {
        viewModel.setLoading(false);
        ((LogAndTraceManager) this.controller).saveException(e);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert;
        if(this.credentials.email != null &&
                this.credentials.licence != null && (!this.credentials.licence.isEmpty()) &&
                this.credentials.expirationDate.after(new Date())) {

            alert = builder.setMessage(String.format(this.getString(R.string.login_internal_error_offline_mode), exceptionName))
                    .setCancelable(false)
                    .setPositiveButton(R.string.retry, new LoginDisconnectDialogListener(this))
                    .setNegativeButton(R.string.offline_mode, new LoginGoToListListener(this))
                    .create();
        } else {
            alert = builder.setMessage(String.format(this.getString(R.string.login_internal_error), exceptionName))
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, DialogDismissListener.instance)
                    .create();
        }

        alert.show();
    }

    /**
     * Same offline rule as showInternalError, but uses the retry and open-list listeners and does
     * not record the exception.
     */
    public final void showServerError(String exceptionMessage) {
        viewModel.setLoading(false);

        // A null message becomes "" so the dialog text never contains "null".
        if(exceptionMessage == null) exceptionMessage = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert;
        if (this.credentials.email != null &&
                this.credentials.licence != null && (!this.credentials.licence.isEmpty()) &&
                this.credentials.expirationDate.after(new Date())) {

            alert = builder.setMessage(String.format(this.getString(R.string.login_server_error_offline_mode), exceptionMessage))
                    .setCancelable(false)
                    .setPositiveButton(R.string.retry, new LoginRetryClickListener(this))
                    .setNegativeButton(R.string.offline_mode, new LoginOpenListClickListener(this))
                    .create();
        } else {
            // Unlike the offline branch, which formats the message into the resource, here the
            // message is appended after the resource text.
            alert = builder.setMessage(this.getString(R.string.login_server_error) + exceptionMessage)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, LoginCancelClickListener.INSTANCE)
                    .create();
        }

        alert.show();
    }

    public final String validateMail() {
        if( mailEdit.getText() != null && (!mailEdit.getText().toString().isEmpty()) &&
                Patterns.EMAIL_ADDRESS.matcher(mailEdit.getText().toString()).matches()) {
            return null;
        } else if(credentials.email != null && ! credentials.email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(credentials.email).matches()) {
            return null;
        } else {
            return this.getString(R.string.mail_format_incorrect);
        }
    }

    //    ---- HTTP protocol ----

    @Override
    public void onConnectionDisabled(final int requestIndex, Object requestObject, String url, Map<String, String> params) {
        // Without an e-mail or a non-empty licence, only the no-internet dialog is shown. A
        // licence that has not expired yields a retry-or-offline question with the user's name,
        // and an expired one yields the expired-licence dialog.
        if(credentials.email == null || credentials.licence == null || credentials.licence.isEmpty()) {
            DialogHelper dialogBuilder = new DialogHelper(this, this.dialogCallback);
            dialogBuilder.showNoInternetError();
        } else {
            if(this.credentials.expirationDate.after(new Date())) {
                Log.i("LoginActivity", "askOfflineMode");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alert = builder.setMessage(String.format(this.getString(R.string.login_ask_off_line_mode), this.credentials.name))
                        .setCancelable(false)
                        .setPositiveButton(R.string.retry, new LoginDisconnectRetryListener(this))
                        .setNegativeButton(R.string.offline_mode, new LoginGoToListClickListener(this))
                        .create();

                alert.show();

            } else {
                // Login failed due to expiration licence
                DialogHelper dialog = new DialogHelper(this, this.dialogCallback);
                dialog.showDialog(null, this.getString(R.string.login_licence_exipired));

            }
        }
    }

    @Override
    public void onError(int requestIndex, Object requestObject, String urlRequest, Map<String, String> params, Exception exception, String errorMessage) {
        Log.e("LoginActivity", "onReceiveErrorListener - " +exception.getClass().getName(), exception);
        // The server's errorMessage goes to showServerError, which clears loading and may offer
        // offline mode.
        showServerError(errorMessage);
    }

    @Override
    public void onLicence(int requestIndex, Object requestObject, String url, HttpComManager.LicenceInfo licenceInfo) {
        Log.i("LoginActivity", "onReceiveResponseListener - requestIndex = " + requestIndex + " urlRequest = " + url + " response = " + licenceInfo);
        // The first switch handles codes shared by the login, askchangephone and changephone
        // answers. The URL-specific switches below run afterwards, each on its own codes. Example:
        // login with code 4 shows wrong credentials here and matches nothing below. A code no
        // switch lists shows nothing.
        if( url.equals(HttpComManager.BASE_URL + "login") ||
                url.equals(HttpComManager.BASE_URL + "askchangephone") ||
                    url.equals(HttpComManager.BASE_URL + "changephone")) {
            switch (licenceInfo.code) {
                case 8: // Licence NOT activated
                    DialogHelper dialogNotActivated = new DialogHelper(this, this.dialogCallback);
                    dialogNotActivated.showDialog(null, this.getString(R.string.login_not_yet_activated));
                    break;

                case 3 : // Licence expired
                    DialogHelper dialogExpired = new DialogHelper(this, this.dialogCallback);
                    dialogExpired.showDialog(null, this.getString(R.string.login_licence_exipired));
                    break;

                case 4:
                    viewModel.setLoading(false);
                    DialogHelper dialog;
                    // Only a changephone answer that carries a non-empty activation code means the
                    // transfer code was rejected; every other code 4 is reported as wrong
                    // credentials.
                    if( url.equals(HttpComManager.BASE_URL + "changephone") &&
                            (licenceInfo.activationCode != null && !licenceInfo.activationCode.isEmpty())) {
                        dialog = new DialogHelper(this, this.dialogCallback);
                        dialog.showDialog(null, this.getString(R.string.transfer_code_unrecognized));
                    } else {
                        dialog = new DialogHelper(this, this.dialogCallback);
                        dialog.showDialog(null, this.getString(R.string.login_wrong_credentials));
                    }
                    break;
                case 5:
                    viewModel.setLoading(false);
                    String code = "WRONG DATA";
                    Snackbar.make( this.mainLayout, String.format("%s",code), Snackbar.LENGTH_SHORT ).show();
                    showServerError("SERVER RESPONSE : " + code);
                    // Code 5 also leaves transfer mode, so the observers switch the screen back to
                    // a plain login.
                    if (viewModel.getTransferMode().getValue()) {
                        viewModel.setTransferMode(false);
                    }
                    break;
            }
        }
        if( url.equals(HttpComManager.BASE_URL + "login")) {
            switch (licenceInfo.code) {

                // Unknown phone case is there ! Activate and manage unknown phone !
                case 2 :
                    // The licence is cleared to "", so the offline-mode checks elsewhere fail for
                    // this user. A new expiration date is kept only when the answer has one.
                    this.credentials.licence = "";
                    if(licenceInfo.expirationDate != null) {
                        this.credentials.expirationDate = licenceInfo.expirationDate;
                    }
                    viewModel.setLoading(false);

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setTitle(R.string.phone_not_associated);
                    alertBuilder.setMessage(this.getString(R.string.phone_not_associated_message))
                        .setCancelable(true)
                        .setNegativeButton(this.getString(R.string.already_have_code), new LoginDialogListener(this))
                        .setNeutralButton(R.string.cancel, LoginDismissListener.INSTANCE)
                        .setPositiveButton(R.string.get_code_email, new AskChangePhoneClickListener(this, licenceInfo));
                    alertBuilder.create().show();
                    break;

                // Nominal case, phone is ok
                case 1 :
                    // fillUser stores the answer with the mail currently in the field. When
                    // resendPendingData returns true, the method returns without opening the list;
                    // a JSONException still opens it.
                    fillUser(this.credentials, this.sharedPrefsManager, this.mailEdit.getText().toString(), licenceInfo);
                    try {
                        if (resendPendingData()) return;
                        openActivity(AlvaNiaListActivity.class);
                    } catch (JSONException e) {
                        Log.e("LoginActivity", "onReceiveResponseListener - JSONException", e);
                        openActivity(AlvaNiaListActivity.class);
                    }
                    break;
            }

        }
        if( url.equals(HttpComManager.BASE_URL + "askchangephone") ) {
            switch (licenceInfo.code) {
                case 7: // Mail not sent
                    // Display message for mail error
                    DialogHelper dialogMailNotSent = new DialogHelper(this, this.dialogCallback);
                    // Code 7 on askchangephone shows the unreachable-mail dialog.
                    dialogMailNotSent.showDialog(null, this.getString(R.string.email_unreachable));

                    break;
            }
        }
        if( url.equals(HttpComManager.BASE_URL + "changephone") ) {
            switch (licenceInfo.code) {
                case 1: // Nominal
                    // Successful changephone follows the same path as a code-1 login: save the
                    // user, maybe resend pending data, then open the list.
                    fillUser(this.credentials, this.sharedPrefsManager, this.mailEdit.getText().toString(), licenceInfo);
                    try {
                        if (resendPendingData()) return;
                        openActivity(AlvaNiaListActivity.class);
                    } catch (JSONException e) {
                        Log.e("LoginActivity", "onReceiveResponseListener - JSONException", e);
                        openActivity(AlvaNiaListActivity.class);
                    }
                    break;
            }

        }

    }

    @Override
    public void onReady() {
        // Opens the same list activity that a successful login opens.
        openActivity(AlvaNiaListActivity.class);
    }

    public final void openActivity(Class<?> next) {
        // Clears loading before leaving. The login screen finishes for every target except
        // RegisterActivity, so back from registration returns here.
        viewModel.setLoading(false);
        Intent i = new Intent(this, next);
        startActivity(i);
        if(next != RegisterActivity.class) finish();
    }

    // ---- User Actions ----

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.login_connect_btn) {
            String mailFormatError = validateMail();
            // An invalid mail shows only a snackbar and sends nothing.
            if(mailFormatError != null && !mailFormatError.isEmpty()) {
                Snackbar.make( this.mainLayout, mailFormatError, Snackbar.LENGTH_SHORT ).show();
                return;
            }
            if(!viewModel.getTransferMode().getValue()) {
                this.authenticate(mailEdit.getText().toString());

            } else {
                String email =  mailEdit.getText().toString();
                String transferCode = transferCodeEdit.getText().toString();
                // Transfer needs both fields. The dialog names what is missing: an empty mail asks
                // for the mail even if the code is also empty, and a mail without a code asks for
                // the code.
                if(!email.isEmpty() && (transferCode != null && !transferCode.isEmpty())) {
                    viewModel.setLoading(true);
                    try {
                        // The transfer uses the credentials uid with the typed mail and code;
                        // credentials.email is not updated here.
                        this.httpComManager.changePhone(this.requestIndex, this, this.credentials.uid, email, transferCode);
                    } catch (Exception e) {
                        Log.e("LoginActivity", "onReceiveResponseListener - ASKCHANGEPHONE",e);
                        showInternalError(e.getClass().getName(), e);
                    }
                    // Incremented whether changePhone succeeded or threw, as in authenticate.
                    this.requestIndex++;
                } else {
                    DialogHelper dialogHelper = new DialogHelper(this, null);
                    dialogHelper.showDialog(null, this.getString((!email.isEmpty())? R.string.enter_transfer_code : R.string.enter_mail));
                }
            }
        } else if(view.getId() == R.id.login_create_account_txt) {
            openActivity(RegisterActivity.class);
        }
    }

    /**
     * mail is the mail text and loading the loading value. While a request runs, the
     * button is disabled and shows the connecting label.
     */
    public final void updateButtonState(String mail,boolean loading) {

        if(!loading) {

            this.connectButton.setEnabled( mail != null && !mail.isEmpty() );
            this.connectButton.setText(R.string.connect_btn);
        } else {
            this.connectButton.setEnabled(false);
            this.connectButton.setText(R.string.connecting_btn);
        }

    }
    /**
     * Transfer-mode twin of updateButtonState: both mail and code must be non-empty, and the idle
     * label is transfer_process.
     */
    public final void updateTransferButtonState(String email,String transferCode,boolean loading) {

        if(!loading) {

            this.connectButton.setEnabled( email != null && !email.isEmpty() && transferCode != null && !transferCode.isEmpty() );
            this.connectButton.setText(R.string.transfer_process);
        } else {
            this.connectButton.setEnabled(false);
            this.connectButton.setText(R.string.connecting_btn);
        }

    }

    @Override
    public void onBackPressed() {
        // Back first leaves transfer mode, but only while no request runs; during loading or in
        // normal mode it closes the screen.
        if(viewModel.getTransferMode().getValue() && !viewModel.getLoading().getValue()) {
            viewModel.setTransferMode(false);
        } else {
            finish();
        }

    }
}
