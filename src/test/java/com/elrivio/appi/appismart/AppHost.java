package com.elrivio.appi.appismart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.activation.HttpComManager;
import app.activation.SharedPrefsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.WebService;

/**
 * Plays the host for the app in Robolectric, as Android would: the permissions granted, Bluetooth
 * on, the connection service bound, the web-service stand-in as server; it starts each screen the
 * app starts and prints what it shows.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final WebService webService;
    public ActivityController<? extends Activity> controller;

    public AppHost() throws Exception {
        webService = new WebService(0);
        new SharedPrefsManager(app).preferences.edit().putString(HttpComManager.SERVER_KEY, webService.baseUrl()).commit();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The app's CrashHandler ends the process; here an uncaught exception is printed instead,
        // and the test fails on what did not happen.
        app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityPostCreated(Activity activity, android.os.Bundle state) {
                Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
            }
            public void onActivityCreated(Activity activity, android.os.Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        BluetoothConnectionService service = Robolectric.setupService(BluetoothConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothConnectionService.class),
                service.onBind(new Intent(app, BluetoothConnectionService.class)));
    }

    /** Ends the current screen as Android does when the app leaves, then the web service. */
    public void stop() {
        if (controller != null && !current().isDestroyed())
            controller.pause().stop().destroy();
        webService.stop();
    }

    public Activity current() {
        return controller.get();
    }

    public <T extends Activity> T launch(Class<T> screen, Intent intent) {
        controller = Robolectric.buildActivity(screen, intent).setup();
        show();
        return screen.cast(controller.get());
    }

    /**
     * Runs the main looper and the app's threads until no screen has been started for restMillis;
     * each screen started meanwhile is opened in place of the current one.
     */
    @SuppressWarnings("unchecked")
    public Activity runUntilRest(long restMillis) throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < restMillis) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                if (current().isFinishing())
                    controller.pause().stop().destroy();
                launch(screen, next);
                quietSince = System.currentTimeMillis();
            }
        }
        return current();
    }

    /** Runs the main looper and the app's threads until the condition holds, or fails after 10 s (or millis). */
    public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitUntilWithin(condition, 10000);
    }

    public static void waitUntilWithin(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets a reply travel through the app's receiver thread to the screen. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stores the accessory 00:11:22:33:44:55 (rank 0, mode T, with sidetone) as the list does after a connection. */
    public void storeAccessory() {
        app.alvania.bt.model.RadioDevice device = new app.alvania.bt.model.RadioDevice("SN00042", "appi test", "00:11:22:33:44:55");
        device.rank = 0;
        device.mode = "T";
        device.haveSidetone = true;
        java.util.ArrayList<app.alvania.bt.model.RadioDevice> list = new java.util.ArrayList<>();
        list.add(device);
        new SharedPrefsManager(app).saveAlvaNiaList(list);
    }

    /** Opens the dashboard on the stored accessory and waits for its first information. */
    public AlvaNiaDashboardActivity dashboard(Intent intent, app.alvania.bt.model.ProtectionConfig config) throws Exception {
        new SharedPrefsManager(app).preferences.edit().putString("protection_config", config.toJSON().toString()).commit();
        AlvaNiaDashboardActivity dash = launch(AlvaNiaDashboardActivity.class, intent.putExtra("bt_address", "00:11:22:33:44:55"));
        waitUntilWithin(() -> dash.infoReceived, 20000);
        shadowOf(Looper.getMainLooper()).idle();
        return dash;
    }

    /** The requests the web service received on an endpoint. */
    public long requests(String endpoint) {
        return webService.requests.stream().filter(r -> r.get("endpoint").equals(endpoint)).count();
    }

    /** The fields of the last request on an endpoint. */
    public java.util.Map<String, String> lastRequest(String endpoint) {
        java.util.Map<String, String> last = null;
        for (java.util.Map<String, String> r : webService.requests)
            if (r.get("endpoint").equals(endpoint))
                last = r;
        return last;
    }

    /** Title and message of the last alert dialog shown, or "" when none is showing. */
    public static String dialog() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            return "";
        org.robolectric.shadows.ShadowAlertDialog shadow = shadowOf(dialog);
        return ((shadow.getTitle() == null ? "" : shadow.getTitle() + " ") + shadow.getMessage()).trim();
    }

    /** The text of the Snackbar shown on a screen, or null. */
    public static String snackbar(Activity screen) {
        TextView text = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The screen the app started last, or null. */
    public Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Prints the screen's name and its visible texts, then those of a dialog shown over it. */
    public void show() {
        StringBuilder out = new StringBuilder("== " + current().getClass().getSimpleName() + "\n");
        texts(current().getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("   [dialog]\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        System.out.print(out);
    }

    public static void texts(View view, StringBuilder out) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText()
                    : view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : null;
            if (shown != null)
                out.append("   ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
