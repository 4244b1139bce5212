/*
 * Reacts to the result of a device scan: a non-empty list of found devices opens the selection
 * screen, and an empty one shows a short not-found message.
 */
package app.listeners;

import androidx.lifecycle.Observer;
import android.content.Intent;
import android.util.Log;

import com.google.android.material.snackbar.Snackbar;
import com.elrivio.appi.appismart.AlvaNiaListActivity;
import com.elrivio.appi.appismart.R;
import com.elrivio.appi.appismart.SelectDeviceDetectedActivity;

import java.util.ArrayList;

public final class AlvaNiaListDiscoveredObserver implements Observer {
    public final AlvaNiaListActivity activity;

    public AlvaNiaListDiscoveredObserver(AlvaNiaListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        // The observed value must be an ArrayList of Parcelable devices, because it is passed on
        // unchanged as a parcelable list extra.
        ArrayList devices = (ArrayList) o;
        Log.i("AlvaNiaListActivity", "AlvaNiaListDiscovered onChanged");
        if (devices.size() > 0) {
            Log.i("AlvaNiaListActivity", "launchAlvaNiaSelection");
            Intent intent = new Intent(activity, SelectDeviceDetectedActivity.class);
            intent.putParcelableArrayListExtra("list_device_to_select", devices);
            // Request code 3 lets the list screen tell this selection result apart from others,
            // and the modal flag is raised as soon as the screen is launched.
            activity.startActivityForResult(intent, 3);
            activity.modalDisplayed = true;
        } else {
            Snackbar s = Snackbar.make(activity.deviceListView, R.string.appi_com_not_founded , Snackbar.LENGTH_SHORT);
            s.setAction("Action", null);
            s.show();
        }
    }
}
