/*
 * Applies connection changes to the dashboard. Connected restores the status text and PTT buttons
 * and redraws the current screen; disconnected shows the connecting text and disables the start,
 * minus, plus and PTT buttons and the fast menu.
 */
package app.listeners;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

public final class DashboardConnectionObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    public DashboardConnectionObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Boolean connected = (Boolean) o;

        // Only real changes are handled: the first value always passes because the stored state
        // starts null, and a repeat of the same value does nothing.
        if ((activity.connectedState == null) || (activity.connectedState.booleanValue() != connected.booleanValue())) {
            // The new state is stored first, so later notifications compare against it.
            activity.connectedState = connected;
            if (connected) {
                activity.connectionStateTxt.setText(activity.getResources().getString(R.string.status_connected));
                // The PTT and duplex buttons disabled while disconnected come back with the link.
                activity.setPttButtonsState(true);
                // The current screen is set again, so it is drawn anew for the connected state.
                activity.viewModel.screen.setValue(activity.viewModel.getScreen().getValue());
            } else {
                activity.connectionStateTxt.setText(activity.getResources().getString(R.string.status_connection));
                activity.setStartButtonState(false);
                activity.setMinusButtonState(false);
                activity.setPlusButtonState(false);
                activity.setPttButtonsState(false);
                // Start, minus and plus are not re-enabled in the connected branch.
                DashboardFragment fastMenuFrag = activity.fastMenuFragment;
                if (fastMenuFrag != null) {
                    fastMenuFrag.setMenuEnabled(false);
                }
            }
        }
    }
}
