/*
 * When a device needs control confirmation, builds a message from its name and address and opens
 * the confirmation popup as a modal with request code 4.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import android.content.Intent;

import com.elrivio.appi.appismart.AlvaNiaListActivity;
import com.elrivio.appi.appismart.ConfirmPopupMessageActivity;
import com.elrivio.appi.appismart.R;

import app.alvania.bt.model.RadioDevice;

public final class ConfirmControlObserver implements Observer {
    public final AlvaNiaListActivity activity;

    public ConfirmControlObserver(AlvaNiaListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        // The observed value must be a RadioDevice; any other type fails the cast.
        RadioDevice radioDevice = (RadioDevice) o;

        String txt = String.format(activity.getResources().getString(R.string.confirm_control_appi_com_message),
                radioDevice.name,
                radioDevice.address);
        Intent intent = new Intent(activity, ConfirmPopupMessageActivity.class);
        intent.putExtra("message", txt);
        activity.startActivityForResult(intent, 4);
        // The modal flag is raised as soon as the popup is started, before any result comes back.
        activity.modalDisplayed = true;
    }
}
