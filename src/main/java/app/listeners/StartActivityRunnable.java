package app.listeners;

import android.content.Context;
import android.content.Intent;

import com.elrivio.appi.appismart.SplashScreenActivity;

import java.util.Objects;

/**
 * Opens targetClass and then finishes the splash screen, so back does not return to it.
 */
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
        SplashScreenActivity activity = this.activity;
        Context context = this.context;
        Class targetClass = this.targetClass;
        // The intent is built from context but launched by the splash activity; the two may
        // differ.
        Objects.requireNonNull(activity);
        activity.startActivity(new Intent(context, targetClass));
        activity.finish();
    }
}
