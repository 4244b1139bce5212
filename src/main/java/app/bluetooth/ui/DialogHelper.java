/*
 * Shows modal one-button alert dialogs on a stored activity. The constructor writes the activity
 * and callback into static fields, so every DialogHelper uses whichever pair was stored last. Each
 * dialog first reports false to the callback. The error helpers build their messages from string
 * resources.
 */
package app.bluetooth.ui;

import android.app.Activity;
import android.app.AlertDialog;

import app.activation.LogAndTraceManager;
import app.bt.contract.ConnectionController;

import com.elrivio.appi.appismart.R;

public class DialogHelper {

	/**
	 * Static, so each constructor call replaces the activity used by all instances.
	 */
	public static Activity activity;
	public static ResultCallback resultListener;

	public interface ResultCallback {
		void onResult(boolean status);
	}

	public DialogHelper(Activity activity, ResultCallback callback) {
		DialogHelper.activity = activity;
		resultListener = callback;
	}

	public void showDialog(String title, String message) {
		// The callback hears false before the dialog appears, whatever the message.
		if (resultListener != null)
			resultListener.onResult(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (title != null && !title.isEmpty()){
			builder.setTitle(title);
		}
		// Back presses and outside taps do not close the dialog; its single OK button closes it
		// through the shared cancel listener.
		builder.setMessage(message)
				.setCancelable(false)
				.setNegativeButton(R.string.ok, DialogCancelOnClickListener.INSTANCE);
		builder.create().show();
	}

	public void showInternalError(String errorCode, Exception exception, ConnectionController controller) {
		// With a controller, the exception is also saved through it before the dialog is shown.
		if (controller != null) {
			((LogAndTraceManager)controller).saveException(exception);
		}
		// The error code is formatted into the resource text; the server error below appends the
		// code to the end instead.
		showDialog(null,String.format(activity.getString(R.string.login_internal_error), errorCode));
	}

	public void showNoInternetError() {
		showDialog(null,activity.getString(R.string.login_no_internet));
	}

	public void showServerError(String errorCode) {
		showDialog(null,activity.getString(R.string.login_server_error) + errorCode);
	}
}
