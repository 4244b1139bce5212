/*
 * Starts moving an account to this phone. The login screen switches to transfer mode, the user is
 * told where the code was sent, and an askchangephone request carrying the stored uid and the
 * typed email is sent.
 */
package app.listeners;

import android.content.DialogInterface;
import android.util.Log;

import com.google.android.material.snackbar.Snackbar;
import com.elrivio.appi.appismart.LoginActivity;
import com.elrivio.appi.appismart.R;

import org.json.JSONObject;

import app.activation.HttpComManager;
import app.activation.HttpComManager.LicenceInfo;

public final class AskChangePhoneClickListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;
    public final LicenceInfo deviceInfo;

    public AskChangePhoneClickListener(LoginActivity activity, LicenceInfo deviceInfo) {
        this.activity = activity;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.viewModel.setTransferMode(true);
        // The notice is the localized prefix followed directly by the typed email, with no
        // separator added.
        String txt = activity.getString(R.string.transfer_code_sendto) + activity.mailEdit.getText().toString();
        Snackbar s = Snackbar.make(activity.mainLayout, txt, Snackbar.LENGTH_LONG);
        s.show();
        try {
            int requestIndex = activity.requestIndex;
            String guid = activity.credentials.uid;
            String mail = activity.mailEdit.getText().toString();
            Log.i("HttpComManager", "askChangePhone");
            JSONObject params = new JSONObject();
            // The uid is sent under the key imei, and both values are read as they stand at click
            // time.
            params.put("imei", guid);
            params.put("mail", mail);
            activity.httpComManager.sendRequest(requestIndex, null, activity, HttpComManager.BASE_URL + "askchangephone", params);
        } catch (Exception e) {
            Log.e("LoginActivity", "onReceiveResponseListener - " + "ASKCHANGEPHONE", e);
            activity.showInternalError(e.getClass().getName(), e);
        }
        // The request index advances after every click, even when building or sending the request
        // threw, so no index is used twice.
        activity.requestIndex++;
    }
}
