/*
 * Dialog button handler that cancels its dialog for any button; one shared instance is kept
 * because it holds no state.
 */
package app.listeners;

import android.content.DialogInterface;

public final class DialogDismissListener implements  DialogInterface.OnClickListener{
    public static final DialogDismissListener instance = new DialogDismissListener();

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
    }
}
