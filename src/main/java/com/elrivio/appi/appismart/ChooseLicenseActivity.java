/*
 * Lets the user either activate a Control licence or request a Safety licence by sending a
 * register request, then reports the server's answer in dialogs. onCreate builds the
 * HttpComManager, registers this activity as its response listener, binds the views and loads or
 * creates the stored User with its uid. A click on either link shows the loading overlay and calls
 * registerUser. The answer comes back through onLicence, onError or onConnectionDisabled, and each
 * of these picks a dialog. Dialogs from DialogHelper receive errorListener, whose callback drives
 * showLoading, so the overlay and the choice views swap through one fade animation.
 */
package com.elrivio.appi.appismart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.listeners.ChooseLicenseCancelListener;
import app.listeners.ChooseLicenseRedirectListener;
import app.activation.CryptoHelper;
import app.activation.HttpComManager;
import app.activation.LocalLogFile;
import app.activation.LogAndTraceManager;
import app.activation.SharedPrefsManager;
import app.bluetooth.ui.DialogHelper;
import app.bt.contract.ConnectionController;
import app.alvania.bt.model.User;

import java.util.Map;

public class ChooseLicenseActivity extends AppCompatActivity implements View.OnClickListener, HttpComManager.ResponseListener {

    public FrameLayout flytHeaderControl;
    public FrameLayout flytFooterControl;
    public FrameLayout flytHeaderSafety;
    public FrameLayout flytFooterSafety;
    public TextView tvControlTitle;
    public TextView tvControlSubtitle;
    public TextView tvSafetyTitle;
    public TextView tvSafetySubtitle;
    public ConstraintLayout constraintContentLicence;
    public ConstraintLayout constraintLoadingLayout;
    public TextView tvActivateControlCode;
    public TextView tvRequestSafetyCode;
    public TextView tvCancelLink;

    public User user;
    /**
     * Category chosen by the last click. On code 1, onLicence reads it to choose between the
     * waiting-for-Safety dialog and the Control-ready dialog. It can differ from user.licenceType,
     * which both clicks set to Control.
     */
    public User.LicenceCategory licenceCategory;
    /**
     * Sequence number passed first to each registerUser call and echoed back to the listener
     * methods. It starts at 0 and rises by one per click, so the first request is 0 and the next
     * is 1.
     */
    public int requestIndex = 0;
    public HttpComManager httpComManager;
    /**
     * Holds the LogAndTraceManager built in onCreate and is passed to showInternalError when
     * registerUser throws.
     */
    public ConnectionController connectionController;
    public CryptoHelper cryptoHelper;
    /**
     * Every DialogHelper in this class is given this callback, and its onResult forwards the flag
     * straight to showLoading.
     */
    public DialogHelper.ResultCallback errorListener;
    public LocalLogFile localLogFile;

    @Override
    public void onConnectionDisabled(int requestIndex, Object requestObject, String urlRequest, Map<String, String> params) {
        Log.i("ChooseLicenseActivity", "onConnectionDisabled");
        (new DialogHelper(this, errorListener)).showNoInternetError();
    }

    @Override
    public void onError(int requestIndex, Object requestObject, String urlRequest, Map<String, String> params, Exception exception, String responseBody) {
        Log.i("ChooseLicenseActivity", "onReceiveErrorListener");
        (new DialogHelper(this, errorListener)).showServerError(responseBody);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.choose_license_cancel_link_txt) {
            this.onBackPressed();
        } else if (v.getId() == R.id.choose_license_activate_c_lnk) {
            // Fades the overlay in first, which sets the choice links GONE at the start of the
            // animation before the request goes out.
            this.showLoading(true);
            this.user.licenceType = User.LicenceCategory.Control;
            this.licenceCategory = User.LicenceCategory.Control;

            try {
                int index = this.requestIndex;
                User currentUser = this.user;
                User.LicenceCategory requestedCategory = User.LicenceCategory.Control;
                User.LicenceCategory userCategory = User.LicenceCategory.Control;
                // Control is passed as both the requested and the user category, and the current
                // requestIndex goes first so the response can be matched to this click.
                this.httpComManager.registerUser(index, this, currentUser, requestedCategory, userCategory, null);
            } catch (Exception exception) {
                // A failure thrown by the call itself shows an internal-error dialog instead of
                // waiting for a server response.
                Log.e("ChooseLicenseActivity", "checkRegistered - " + exception.getClass().getName(), exception);
                (new DialogHelper(this, errorListener)).showInternalError(exception.getClass().getName(), exception, connectionController);
            }

            // Runs whether or not registerUser threw, so a failed attempt still uses up its index.
            ++this.requestIndex;
        } else if (v.getId() == R.id.choose_license_request_s_lnk) {
            this.showLoading(true);
            // The user record stays Control while licenceCategory becomes Safety. On success,
            // onLicence relies on licenceCategory, not user.licenceType, to show the waiting
            // dialog.
            this.user.licenceType = User.LicenceCategory.Control;
            this.licenceCategory = User.LicenceCategory.Safety;

            try {
                int index = this.requestIndex;
                User currentUser = this.user;
                User.LicenceCategory requestedCategory = User.LicenceCategory.Safety;
                User.LicenceCategory userCategory = User.LicenceCategory.Control;
                // Requests Safety while reporting the user's current category as Control.
                this.httpComManager.registerUser(index, this, currentUser, requestedCategory, userCategory, null);
            } catch (Exception exception) {
                Log.e("ChooseLicenseActivity", "checkRegistered - " + exception.getClass().getName(), exception);
                (new DialogHelper(this, errorListener)).showInternalError(exception.getClass().getName(), exception, connectionController);
            }

            ++this.requestIndex;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_choose_license);
        this.cryptoHelper = new CryptoHelper();
        // The manager must exist with this activity as its listener before any click, because
        // onClick calls registerUser on it.
        this.httpComManager = new HttpComManager(this.cryptoHelper);
        this.httpComManager.addListener(this);
        this.flytHeaderControl = findViewById(R.id.choose_license_header_control_flyt);
        this.flytFooterControl = findViewById(R.id.choose_license_footer_control_flyt);
        this.flytHeaderSafety = findViewById(R.id.choose_license_header_safety_flyt);
        this.flytFooterSafety = findViewById(R.id.choose_license_footer_safety_flyt);
        this.tvControlTitle = findViewById(R.id.choose_license_control_title);
        this.tvControlSubtitle = findViewById(R.id.choose_license_control_subtitle);
        this.tvSafetyTitle = findViewById(R.id.choose_license_safety_title);
        this.tvSafetySubtitle = findViewById(R.id.choose_license_safety_subtitle);
        this.constraintContentLicence = findViewById(R.id.choose_licence_content_licenses);
        this.constraintLoadingLayout = findViewById(R.id.choose_licence_loading_layout);
        this.tvActivateControlCode = findViewById(R.id.choose_license_activate_c_lnk);
        this.tvActivateControlCode.setOnClickListener(this);
        this.tvRequestSafetyCode = findViewById(R.id.choose_license_request_s_lnk);
        this.tvRequestSafetyCode.setOnClickListener(this);
        TextView linkTxt = findViewById(R.id.choose_license_cancel_link_txt);
        this.tvCancelLink = linkTxt;
        // 8 = underline text flag
        linkTxt.setPaintFlags(linkTxt.getPaintFlags() | 8);
        this.tvCancelLink.setOnClickListener(this);
        // Bridges DialogHelper results to showLoading. For example, a result of false fades the
        // overlay out and restores the choice views.
        this.errorListener = new DialogHelper.ResultCallback() {
            @Override
            public void onResult(boolean show) {
                showLoading(show);
            }
        };
        // A stored User is reused if one exists; otherwise a new one is created.
        SharedPrefsManager settingsManager = new SharedPrefsManager(this);
        this.user = settingsManager.loadUser();
        if (this.user == null) {
            this.user = new User();
        }

        // Set in both cases, so every User passed to registerUser carries this uid.
        this.user.uid = settingsManager.getOrCreateUid();
        this.localLogFile = new LocalLogFile(this);
        // The log manager shares this screen's httpComManager and settings, so both use the same
        // sender.
        this.connectionController = new LogAndTraceManager(this.localLogFile, settingsManager, this.httpComManager);
    }

    /**
     * Fades constraintLoadingLayout to alpha 1 or 0 and swaps visibility at the edges of the
     * animation. When showing, the overlay becomes visible and every choice view becomes GONE (8)
     * at the start. When hiding, the overlay becomes GONE and the choice views become VISIBLE (0)
     * only after the fade ends. setListener replaces any listener left by an earlier call, so only
     * the latest call handles these edges.
     */
    public final void showLoading(boolean show) {
        this.constraintLoadingLayout.animate().alpha((float)(show ? 1.0F : 0.0F)).setListener((new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    ChooseLicenseActivity.this.constraintLoadingLayout.setVisibility(View.GONE);
                    // Inside this branch show is false, so each ternary yields 0 (VISIBLE).
                    ChooseLicenseActivity.this.flytHeaderControl.setVisibility((show ? 8 : 0));
                    ChooseLicenseActivity.this.flytFooterControl.setVisibility((show ? 8 : 0));
                    ChooseLicenseActivity.this.flytHeaderSafety.setVisibility((show ? 8 : 0));
                    ChooseLicenseActivity.this.flytFooterSafety.setVisibility((show ? 8 : 0));
                    ChooseLicenseActivity.this.tvControlTitle.setVisibility((show ? 8 : 0));
                    ChooseLicenseActivity.this.tvControlSubtitle.setVisibility((show ? 8 : 0));
                    ChooseLicenseActivity.this.tvSafetyTitle.setVisibility((show ? 8 : 0));
                    ChooseLicenseActivity.this.tvSafetySubtitle.setVisibility((show ? 8 : 0));
                    ChooseLicenseActivity.this.tvActivateControlCode.setVisibility((show ? 8 : 0));
                    ChooseLicenseActivity.this.tvRequestSafetyCode.setVisibility((show ? 8 : 0));
                    ChooseLicenseActivity.this.constraintContentLicence.setVisibility((show ? 8 : 0));
                }

                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (show) {
                    ChooseLicenseActivity.this.constraintLoadingLayout.setVisibility(View.VISIBLE);
                    // Inside this branch show is true, so each ternary yields 8 (GONE), including
                    // the inverted form on this line.
                    ChooseLicenseActivity.this.flytHeaderControl.setVisibility(!show ? 0 : 8);
                    ChooseLicenseActivity.this.flytFooterControl.setVisibility(show ? 8 : 0);
                    ChooseLicenseActivity.this.flytHeaderSafety.setVisibility(show ? 8 : 0);
                    ChooseLicenseActivity.this.flytFooterSafety.setVisibility(show ? 8 : 0);
                    ChooseLicenseActivity.this.tvControlTitle.setVisibility(show ? 8 : 0);
                    ChooseLicenseActivity.this.tvControlSubtitle.setVisibility(show ? 8 : 0);
                    ChooseLicenseActivity.this.tvSafetyTitle.setVisibility(show ? 8 : 0);
                    ChooseLicenseActivity.this.tvSafetySubtitle.setVisibility(show ? 8 : 0);
                    ChooseLicenseActivity.this.tvActivateControlCode.setVisibility(show ? 8 : 0);
                    ChooseLicenseActivity.this.tvRequestSafetyCode.setVisibility(show ? 8 : 0);
                    ChooseLicenseActivity.this.constraintContentLicence.setVisibility(show ? 8 : 0);
                }

                super.onAnimationStart(animation);
            }
        }));
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void onLicence(int requestIndex, Object requestObject, String urlRequest, HttpComManager.LicenceInfo response) {
        Log.i("ChooseLicenseActivity", "onReceiveResponseListener - requestIndex = " + requestIndex + " urlRequest = " + urlRequest + " response = " + response);
        // Only responses whose URL equals BASE_URL plus "register" are handled; any other URL is
        // logged and then dropped.
        if (urlRequest.equals(HttpComManager.BASE_URL + "register")) {
            // server response codes of the register request
            switch (response.code) {
                // Success. Both dialogs are plain AlertDialogs that cannot be cancelled, so
                // errorListener plays no part here. The OK button hands off to
                // ChooseLicenseRedirectListener for Safety or to ChooseLicenseCancelListener for
                // Control.
                case 1:
                    if (this.licenceCategory == User.LicenceCategory.Safety) {
                        (new AlertDialog.Builder(this)).setTitle(R.string.waiting_s_license_title).setMessage(R.string.waiting_s_license_message).setCancelable(false).setNegativeButton(R.string.ok, new ChooseLicenseRedirectListener(this)).create().show();
                    } else {
                        (new AlertDialog.Builder(this)).setTitle(R.string.license_ready_title).setMessage(R.string.license_C_ready_message).setCancelable(false).setNegativeButton(R.string.ok, new ChooseLicenseCancelListener(this)).create().show();
                    }
                    break;
                // Codes 3, 4, 6 and 7 each show a titled message through DialogHelper, which is
                // given errorListener so it can drive the overlay.
                case 3:
                    (new DialogHelper(this, this.errorListener)).showDialog(this.getString(R.string.license_expired_code_title), this.getString(R.string.license_expired_code_message));
                    break;
                case 4:
                    (new DialogHelper(this, this.errorListener)).showDialog(this.getString(R.string.license_unrecognized_title), this.getString(R.string.license_unrecognized_message));
                    break;
                // Code 5 is reported as a server error with fixed text rather than with the
                // response body.
                case 5:
                    (new DialogHelper(this, this.errorListener)).showServerError("REGISTER - SERVER RESPONSE : WRONG DATA");
                    break;
                case 6:
                    (new DialogHelper(this, this.errorListener)).showDialog(this.getString(R.string.license_already_activated_title), this.getString(R.string.license_already_activated_message));
                    break;
                case 7:
                    (new DialogHelper(this, this.errorListener)).showDialog(this.getString(R.string.unreachable_email_title), this.getString(R.string.unreachable_email_message));
                    break;
                // Any other code, 2 among them, shows no dialog and leaves the overlay as it is.
                default:
                    break;
            }
        }

    }
}
