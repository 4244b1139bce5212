package app.listeners;

import android.util.Log;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaListActivity;

import java.util.ArrayList;

import app.bluetooth.ui.PairedDevicesAdapter;

/** Implementation of the {@link Observer} interface
 * to watch for a pairedDevices list (LiveData parameter). Update the ListView
 * for the pairedDevices list
 */
public final class PairedListObserver implements Observer {
    // device list view instance
    public final AlvaNiaListActivity activity;

    public PairedListObserver(AlvaNiaListActivity activityParam) {
        this.activity = activityParam;
    }

    @Override
    public final void onChanged(Object object) {
        ArrayList pairedList = (ArrayList) object;
        Log.i("AlvaNiaListActivity","AlvaNiaListPaired onChanged");

        // A new adapter is built for each list rather than updating the old one. The activity
        // keeps the same instance the ListView shows.
        PairedDevicesAdapter pairedAdapter = new PairedDevicesAdapter(activity, pairedList);
        activity.listAdapter = pairedAdapter;
        // update list view
        activity.deviceListView.setAdapter(pairedAdapter);
    }
}
