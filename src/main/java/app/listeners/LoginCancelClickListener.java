/*
 * One shared, stateless dialog click listener that cancels its dialog whichever button id was
 * clicked.
 */
package app.listeners;

import android.content.DialogInterface;

public final class LoginCancelClickListener implements DialogInterface.OnClickListener {
    public static final LoginCancelClickListener INSTANCE = new LoginCancelClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
