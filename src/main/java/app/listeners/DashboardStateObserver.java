package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

import app.settings.viewmodel.SettingsViewModel;

public final class DashboardStateObserver implements b.n.q {
    public final AlvaNiaDashboardActivity activity;

    public DashboardStateObserver(final AlvaNiaDashboardActivity alvaNiaDashboardActivity) {
        this.activity = alvaNiaDashboardActivity;
    }

    @Override
    public final void a(final Object o) {
        AlvaNiaDashboardActivity activity = this.activity;
        SettingsViewModel.ConnectionState state = (SettingsViewModel.ConnectionState) o;
        // A repeated equal state is ignored, so the view is redrawn only on a change. A null state
        // would throw here.
        if (!state.equals(activity.connectionState)) {
            activity.connectionState = state;
            // The Boolean picks standard or alternate display; a null would throw on unboxing.
            if (!(Boolean) activity.viewModel.getDisplayMode().d()) {
                activity.displayStandardState(state, activity.stateTarget);
            } else {
                activity.displayAlternateState(state, activity.stateTarget);
            }
        }
    }
}
