/*
 * Runnable that opens targetClass using the supplied context and then finishes the splash screen.
 */
package app.listeners;

import android.content.Context;
import android.content.Intent;

import com.elrivio.appi.appismart.SplashScreenActivity;

public final class StartActivityRunnable implements Runnable {

    public final SplashScreenActivity activity;
    public final Context context;
    public final Class targetClass;

    public StartActivityRunnable(SplashScreenActivity activity, Context context, Class targetClass) {
        this.activity = activity;
        this.context = context;
        this.targetClass = targetClass;
    }

    @Override
    public final void run() {
        activity.startActivity(new Intent(context, targetClass));
        // Finishing after the start removes the splash screen from the back stack, so Back does
        // not return to it.
        activity.finish();
    }
}
