/*
 * Dialog button listener that opens the system location-source settings screen through the stored
 * context, whatever button is pressed. It does not dismiss the dialog itself.
 */
package app.location.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public final class LocationSettingsListener implements DialogInterface.OnClickListener {

	//region Properties

	public final Context context;

	//endregion

	//region Construction

	public LocationSettingsListener(Context context) {
		this.context = context;
	}

	//endregion

	//region Methods

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		this.context.startActivity(intent);
	}

	//endregion
}
