/*
 * Shared, stateless dialog button listener that cancels whichever dialog was clicked, whatever the
 * button; INSTANCE is the one instance to pass around.
 */
package app.listeners;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public static final CancelDialogListener INSTANCE;

    static {
        INSTANCE = new CancelDialogListener();
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        dialogInterface.cancel();
    }
}
