/*
 * Base activity that binds to BluetoothConnectionService on creation and unbinds on destruction,
 * exposing the service and a bound flag to subclasses. The flag is set only when the binder
 * arrives in onServiceConnected, so service stays null until then.
 */
package app.listeners;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.elrivio.appi.appismart.BluetoothConnectionService;

public abstract class BaseActivity extends AppCompatActivity implements ServiceConnection {

    public BluetoothConnectionService service;
    public boolean serviceBound = false;

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        if (iBinder != null) {
            BluetoothConnectionService.LocalBinder binder = (BluetoothConnectionService.LocalBinder) iBinder;
            service = binder.service;
            serviceBound = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 26 the screen is locked to portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Replaces the process-wide handler, so the most recently created activity owns crash
        // handling.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(BaseActivity.this));

        if (!serviceBound) {

            Intent i = new Intent(this, BluetoothConnectionService.class);

            // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later
            // through onServiceConnected.
            bindService(i, this, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            unbindService(this);
            serviceBound = false;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Once the flag is cleared here, onDestroy skips unbindService.
        serviceBound = false;
    }

}
