/*
 * Runs the launch screen that lets the app continue only once permissions are settled, the
 * Bluetooth adapter is on and a stored user is accepted by the server, then moves to the list
 * screen or the login screen. onCreate connects an HTTP manager, a preferences store and a log
 * manager to this activity as listener. onStart registers a Bluetooth state receiver and may ask
 * for permissions. onResume, a permission answer, a popup result or the adapter turning on each
 * lead through requestBluetoothIfNotActivated to tryToAuthenticate, whose server answer onLicence
 * turns into a screen switch. Three shared flags, modalDisplayed, waitingForPermission and
 * resumed, decide which of these callbacks may act, and every exit goes through goToActivity's
 * two-second rule.
 */
package com.elrivio.appi.appismart;

import android.Manifest.permission;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import app.listeners.AbstractAuthActivity;
import app.listeners.SplashDelayRunnable;
import app.activation.BluetoothStateReceiver;
import app.activation.CryptoHelper;
import app.activation.HttpComManager;
import app.activation.LocalLogFile;
import app.activation.LogAndTraceManager;
import app.activation.SharedPrefsManager;
import app.bt.contract.ErrorHandler;
import app.alvania.bt.model.User;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

public class SplashScreenActivity extends AbstractAuthActivity implements BluetoothStateReceiver.AdapterStateListener, HttpComManager.ResponseListener {

    private static final String TAG = "SplashScreenActivity";

    /**
     * Bundle key under which onSaveInstanceState stores modalDisplayed and onCreate reads it back,
     * so a recreated activity still knows a popup is open.
     */
    private static final String KEY_MODAL_DISPLAYED = "modal_is_displayed";

    /**
     * Request codes that onActivityResult uses to tell the enable-Bluetooth screen, the popup and
     * the permission request apart; REQ_PERMISSIONS is also matched in onRequestPermissionsResult.
     */
    private static final int REQ_ACTIVATE_BT = 1;
    private static final int REQ_MESSAGE = 2;
    private static final int REQ_PERMISSIONS = 123;

    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so adapter changes
     * reach onAdapterStateChanged only while the activity is started.
     */
    public BluetoothStateReceiver bluetoothReceiver;

    /**
     * Set in onCreate; goToActivity measures the time spent on the splash screen from it.
     */
    public long startTime;
    /**
     * modalDisplayed is true while a popup from showPopupMessage is open and makes both
     * requestBluetoothIfNotActivated and tryToAuthenticate do nothing; waitingForPermission is set
     * by onStart when a permission request was launched and stops onResume from starting the
     * Bluetooth check; resumed is true between onResume and onPause and gates onLicence.
     */
    public boolean modalDisplayed = false, waitingForPermission = false, resumed = false;
    public TextView versionText;

    public HttpComManager httpComManager;
    public CryptoHelper cryptoHelper;
    /**
     * Declared as ErrorHandler, but onCreate stores a SharedPrefsManager here, which
     * tryToAuthenticate casts back and which is also passed to LogAndTraceManager and fillUser.
     */
    public ErrorHandler sharedPrefsManager;
    /**
     * Filled by tryToAuthenticate before the login request and read again by onLicence when the
     * answer arrives.
     */
    public User userCredentials;
    public LocalLogFile localLogFile;

    /**
     * Sends the user to the list screen through goToActivity, so the same splash delay applies as
     * for every other exit.
     */
    @Override
    public void onReady() {
        Log.i(TAG, "goToNextActivity");
        goToActivity(SplashScreenActivity.this, AlvaNiaListActivity.class);
    }

    /**
     * The popup's close is reported to onActivityResult as REQ_MESSAGE, which is the only place
     * that clears modalDisplayed again; until then Bluetooth checks and authentication are
     * skipped.
     */
    public final void showPopupMessage(OkPopupMessageActivity.Severity severity, String message) {
        Log.i(TAG, "launchPopupMessage");

        Intent message_activity = new Intent(SplashScreenActivity.this, OkPopupMessageActivity.class);
        message_activity.putExtra("type", severity.code);
        message_activity.putExtra("message", message);

        startActivityForResult(message_activity, REQ_MESSAGE);
        modalDisplayed = true;
    }

    /**
     * The uid is always replaced by the stored or newly created one before the check. The user is
     * sent only when both email and uid are non-empty, and the server's answer arrives later in
     * onLicence, onError or onConnectionDisabled. A user without an email, or a send that throws,
     * goes to the login screen.
     */
    public final void tryToAuthenticate() {
        Log.i(TAG, "tryToAuthenticate");
        boolean ok = false;

        if (!modalDisplayed) {
            // The casts rely on onCreate having stored a SharedPrefsManager here and an HttpComManager
            // in httpComManager. Any other type throws ClassCastException.
            SharedPrefsManager settingsStore = (SharedPrefsManager) sharedPrefsManager;
            userCredentials = settingsStore.loadUser();
            // A missing stored user is replaced by a new one so the uid can still be set on it.
            if (userCredentials == null) userCredentials = new User();
            userCredentials.uid = settingsStore.getOrCreateUid();
            if (userCredentials.email != null && !userCredentials.email.isEmpty() && userCredentials.uid != null && !userCredentials.uid.isEmpty()) {
                try {
                    // Request index 0; onLicence recognises the answer by its URL, not by this
                    // index.
                    httpComManager.sendUser(0, SplashScreenActivity.this, userCredentials);
                    ok = true;
                } catch (Exception e) {
                    Log.e(TAG, "authenticate - " + e.getClass().getName(), e);
                    goToLoginActivity();
                }
            }
            if (!ok) goToLoginActivity();
        }
    }

    /**
     * Builds the collaborators before any later lifecycle step uses them: onStart registers
     * bluetoothReceiver, and onResume may reach tryToAuthenticate, which needs sharedPrefsManager
     * and httpComManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        Log.i(TAG, "onCreate");

        // The splash timer restarts on each creation, including a recreation after a configuration
        // change.
        startTime = System.currentTimeMillis();

        // Only modalDisplayed is restored; waitingForPermission and resumed start from their
        // defaults and are recomputed by onStart and onResume.
        if (savedInstanceState != null)
            modalDisplayed = savedInstanceState.getBoolean(KEY_MODAL_DISPLAYED);

        cryptoHelper   = new CryptoHelper();
        httpComManager = new HttpComManager(cryptoHelper);
        // Registers for onLicence, onConnectionDisabled and onError from the HTTP manager.
        httpComManager.addListener(this);
        sharedPrefsManager = new SharedPrefsManager(this);
        localLogFile    = new LocalLogFile(this);
        LogAndTraceManager logAndTraceManager = new LogAndTraceManager(localLogFile, sharedPrefsManager, httpComManager);
        // controller is a field of the base class; from here it holds the log manager built above.
        controller      = logAndTraceManager;
        // The listener list may be null on a new manager, so it is created before this activity is
        // added to it.
        if (logAndTraceManager.listeners == null)
            logAndTraceManager.listeners = new ArrayList<>();
        logAndTraceManager.listeners.add(this);

        versionText = findViewById(R.id.splash_screen_version_txt);
        versionText.setText("v.3.4.7.3");

        bluetoothReceiver = new BluetoothStateReceiver();
        // Routes the receiver's adapter callbacks to onAdapterStateChanged.
        bluetoothReceiver.adapterListener = this;
    }

    /**
     * Registers the Bluetooth receiver, paired with unregisterReceiver in onStop. On API 23 and
     * above it checks each needed runtime permission and, if any is not granted, asks for all of
     * them in one request that is answered in onRequestPermissionsResult.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.i(TAG, "onStart");

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);

        // Demandde permission si API au moins 23
        if (Build.VERSION.SDK_INT >= 23) {

            boolean ok = false;               // on suppose qu'une permission sera manquante

            // si TOUTES les permissions OK
            if (Build.VERSION.SDK_INT < 23) {
                if (ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.VIBRATE) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.INTERNET) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.MANAGE_OWN_CALLS) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SplashScreenActivity.this, permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED)
                    ok = true;
            } else
            if (checkSelfPermission(permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.VIBRATE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.MANAGE_OWN_CALLS) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.INTERNET) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED)
                ok = true;

            // si une seule permission manquante
            if (!ok) {
                if (Build.VERSION.SDK_INT < 23) {
                    ActivityCompat.requestPermissions(SplashScreenActivity.this,
                            new String[] {
                                    permission.BLUETOOTH, permission.BLUETOOTH_ADMIN,
                                    permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
                                    permission.VIBRATE, permission.CALL_PHONE, permission.READ_CONTACTS,
                                    permission.READ_PHONE_STATE, permission.SEND_SMS,
                                    permission.INTERNET, permission.ACCESS_NETWORK_STATE,
                                    permission.MANAGE_OWN_CALLS, permission.ANSWER_PHONE_CALLS,
                                    permission.MODIFY_AUDIO_SETTINGS, permission.WAKE_LOCK
                            },
                            REQ_PERMISSIONS
                    );
                } else {
                    requestPermissions(
                            new String[]{
                                    permission.BLUETOOTH, permission.BLUETOOTH_ADMIN,
                                    permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
                                    permission.VIBRATE, permission.CALL_PHONE, permission.READ_CONTACTS,
                                    permission.MANAGE_OWN_CALLS, permission.ANSWER_PHONE_CALLS,
                                    permission.READ_PHONE_STATE, permission.SEND_SMS,
                                    permission.INTERNET, permission.ACCESS_NETWORK_STATE,
                                    permission.MODIFY_AUDIO_SETTINGS, permission.WAKE_LOCK
                            },
                            REQ_PERMISSIONS
                    );
                }
            }

            // True only when a request was just launched; onResume then skips its Bluetooth check
            // so that the permission dialog is answered first. Below API 23 this block is skipped
            // and the flag keeps its previous value.
            waitingForPermission = !ok;
            Log.i(TAG, "onStart - mIsWaitingForPermission = " + waitingForPermission);
        }
    }

    @Override
    public void onConnectionDisabled(int requestIndex, Object request, String urlRequest, Map<String, String> params) {
        // Any onConnectionDisabled callback sends the user to the login screen.
        Log.i(TAG, "onConnectionDisabled");
        goToLoginActivity();
    }

    /**
     * Any HTTP error, for any request, ends on the login screen.
     */
    @Override
    public void onError(int requestIndex, Object request, String url, Map<String, String> params, Exception ex, String error) {
        Log.i(TAG, "onReceiveErrorListener");
        goToLoginActivity();
    }

    /**
     * Acts only while resumed and only on the login URL; answers for other URLs are ignored. Code
     * 1 accepts the user: fillUser updates it from the response, then the list screen opens when
     * resendPendingData returns false, while a true result leaves navigation to other code. Any
     * other code, or a JSONException from resending, leads to login.
     */
    @Override
    public void onLicence(int requestIndex, Object request, String urlRequest, HttpComManager.LicenceInfo response) {
        Log.i(TAG, "onReceiveResponseListener - requestIndex = " + requestIndex + " urlRequest = " + urlRequest + " response = " + response);

        // An answer that arrives after onPause is dropped, so no screen switch starts from a
        // paused splash screen.
        if (!resumed) return;

        boolean ok = false;

        if (urlRequest.equals(HttpComManager.BASE_URL + "login")) {
            if (response.code == 1) {
                User user = userCredentials;
                fillUser(user, sharedPrefsManager, user.email, response);
                userCredentials = user;
                try {
                    if (!resendPendingData()) {
                        Log.i(TAG, "goToNextActivity");
                        goToActivity(SplashScreenActivity.this, AlvaNiaListActivity.class);
                    }
                    ok = true;
                } catch (JSONException e) {
                    Log.e(TAG,"onReceiveResponseListener - JSONException", e);
                }
            }

            if (!ok)
                goToLoginActivity();
        }
    }

    /**
     * Reached from the receiver once the adapter reports ON, for example after the user accepts
     * the enable request; every other state is ignored.
     */
    @Override
    public void onAdapterStateChanged(BluetoothStateReceiver.AdapterState adapterState) {
        if (adapterState == BluetoothStateReceiver.AdapterState.ON) {
            Log.i(TAG, "onBluetoothStateChanged - " + adapterState.toString());
            tryToAuthenticate();
        }
    }

    /**
     * Leaves for the login screen, under the same splash delay as the list screen.
     */
    public final void goToLoginActivity() {

        Log.i(TAG, "goToLoginActivity");
        goToActivity(SplashScreenActivity.this, LoginActivity.class);
    }

    /**
     * Returns true only when an adapter exists and is enabled. Returns false while a popup is
     * shown or after launching the enable request. Throws ExceptionInInitializerError when there
     * is no adapter, and each caller here catches it.
     */
    public final boolean requestBluetoothIfNotActivated() {
        boolean result = false;

        Log.i(TAG, "requestStartBluetoothIfNotActivated");
        if (modalDisplayed) {
            Log.i(TAG, "requestStartBluetoothIfNotActivated - QUIT : Modal displayed");
            return result;
        }

        // on vérifie si le bluetooth est activé
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.w(TAG, "requestStartBluetoothIfNotActivated - Aucun Bluetooth existant");

            throw new ExceptionInInitializerError("Bluetooth doesn't exist");
        } else
        if (!adapter.isEnabled()) {
            // demande à activer le bluetooth
            Intent enable_bt = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            enable_bt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The refusal case comes back to onActivityResult as REQ_ACTIVATE_BT; an acceptance is
            // picked up through the receiver's ON state, which then calls tryToAuthenticate.
            startActivityForResult(enable_bt, REQ_ACTIVATE_BT);
        } else
            result = true;

        return result;
    }

    /**
     * Example: with 800 ms elapsed since onCreate, a new thread runs SplashDelayRunnable with 800
     * and the target class; at 2000 ms or more the target starts at once and the splash activity
     * finishes.
     */
    public final void goToActivity(Context from, Class<?> activity) {
        long timeInSplash = System.currentTimeMillis() - startTime;

        if (timeInSplash < 2000) {
            Thread pause = new Thread(new SplashDelayRunnable(SplashScreenActivity.this, timeInSplash, from, activity));
            pause.start();
        } else {
            Intent to = new Intent(from, activity);
            startActivity(to);
            finish();
        }
    }

    /**
     * startActivity and finish only pass through to the base class.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
    }


    @Override
    public void finishActivity(int requestCode) {
        Log.i(TAG, "finishActivity");
        super.finishActivity(requestCode);
    }

    /**
     * Handles the three request codes: a refused Bluetooth enable shows a warning, a closed popup
     * clears the modal flag and may retry, and a permission result retries when it is RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult - requestCode = " + requestCode + " resultCode = " + resultCode);

        if (requestCode == REQ_ACTIVATE_BT) {

            // si l'activation du bluetooth est désactivée par l'utilisateur
            if (resultCode != RESULT_OK) {
                // A second popup is not stacked on one already open; the warning's own REQ_MESSAGE
                // result later drives the next attempt.
                if (!modalDisplayed) {
                    showPopupMessage(OkPopupMessageActivity.Severity.WARNING, getResources().getString(R.string.popup_message_activate_bt));
                }
            }

        } else
        if (requestCode == REQ_MESSAGE) {
            // Clearing the flag first lets requestBluetoothIfNotActivated and tryToAuthenticate
            // act again in the retry below and in the next onResume.
            modalDisplayed = false;

            // Only an OK result retries here, and only while a permission request is pending:
            // otherwise the onResume that follows retries. A phone without Bluetooth is shown the
            // not-found popup again, as onResume does.
            if (resultCode == RESULT_OK && waitingForPermission) {
                try {
                    if (requestBluetoothIfNotActivated())
                        tryToAuthenticate();
                } catch (ExceptionInInitializerError e) {
                    showPopupMessage(OkPopupMessageActivity.Severity.ERROR, getResources().getString(R.string.popup_message_bt_not_found));
                }
            }
        } else
        if (requestCode == REQ_PERMISSIONS) {

            // Retries only when the result is RESULT_OK; other results do nothing here.
            if (resultCode == RESULT_OK)
                if (requestBluetoothIfNotActivated())
                    tryToAuthenticate();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Clearing resumed makes onLicence ignore server answers until the next onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // tmp keeps growing after perms is taken: for permissions {A, B} and grants {0, -1}, perms
        // is "A|B|" and tmp becomes "A|B|0|-1|", which is the text logged as grantResults.
        StringBuilder tmp = new StringBuilder();

        for (String perm: permissions) tmp.append(perm).append('|');
        String perms = tmp.toString();

        for (int grantResult: grantResults) tmp.append(grantResult).append('|');

        Log.i(TAG, "onRequestPermissionsResult - requestCode = " + requestCode + " permissions[] " + perms + " grantResults[] " + tmp.toString());

        if (requestCode == REQ_PERMISSIONS) {

            // Continues whatever grantResults hold; the results are only logged. A phone without
            // Bluetooth gets the not-found popup, as in onResume.
            try {
                if (requestBluetoothIfNotActivated())
                    tryToAuthenticate();
            } catch (ExceptionInInitializerError e) {
                showPopupMessage(OkPopupMessageActivity.Severity.ERROR, getResources().getString(R.string.popup_message_bt_not_found));
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart");
    }

    /**
     * Runs the Bluetooth check and authentication on each resume unless a permission request is
     * pending, which includes the resume after a popup or the enable screen closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // si la demande de permission n'est pas en attente
        if (!waitingForPermission) {
            Log.i(TAG, "onStart - First time launch Activity");

            try {
                // demande à activer le bluetooth (si ou quand demande accéptée : authentification faite (si ou quand connection OK))
                if (requestBluetoothIfNotActivated())
                    tryToAuthenticate();
            }
            catch (ExceptionInInitializerError e) {
                showPopupMessage(OkPopupMessageActivity.Severity.ERROR, getResources().getString(R.string.popup_message_bt_not_found));
            }
        }
    }

    /**
     * Saving modalDisplayed means a recreated activity keeps skipping checks while the popup is
     * still open.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_MODAL_DISPLAYED, modalDisplayed);
        Log.i(TAG, "onSaveInstanceState");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        // Pairs with registerReceiver in onStart, so no adapter events arrive while the activity
        // is stopped.
        unregisterReceiver(bluetoothReceiver);
    }
}
