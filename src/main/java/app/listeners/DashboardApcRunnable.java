/*
 * Sends one fixed command, built by ApcCommands from the code APC23, through the dashboard
 * activity's Bluetooth sender each time the runnable runs.
 */
package app.listeners;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;

import app.activation.ApcCommands;

public final class DashboardApcRunnable implements Runnable {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void run() {
        activity.sendBtCommand(ApcCommands.buildCommand("APC23"));
    }

    public DashboardApcRunnable(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
