/*
 * Stateless dialog button listener that cancels its dialog; the shared INSTANCE saves creating one
 * per dialog.
 */
package app.bluetooth.ui;

import android.content.DialogInterface;

public final class DialogCancelOnClickListener implements DialogInterface.OnClickListener {

	public static final DialogCancelOnClickListener INSTANCE = new DialogCancelOnClickListener();

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
