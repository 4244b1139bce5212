/*
 * Dialog button handler that cancels its dialog whichever button was pressed; one shared stateless
 * instance serves every dialog.
 */
package app.listeners;

import android.content.DialogInterface;

public final class AlvaNiaListCancelListener implements DialogInterface.OnClickListener {
    public static final AlvaNiaListCancelListener instance = new AlvaNiaListCancelListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
