/*
 * Stateless dialog handler that only cancels the dialog; the shared INSTANCE serves every caller.
 */
package app.listeners;

import android.content.DialogInterface;

public final class LoginDismissListener implements DialogInterface.OnClickListener {

    public static final LoginDismissListener INSTANCE = new LoginDismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
