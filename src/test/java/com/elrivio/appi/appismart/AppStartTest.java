package com.elrivio.appi.appismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accessory;

/**
 * The start: the app from its launcher, SplashScreenActivity, as Android starts it, on a host with
 * an accessory paired, printing each screen until it rests. mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void withNoStoredUserTheSplashHandsOverToTheLoginScreen() throws Exception {
        AppHost host = new AppHost();
        Accessory accessory = new Accessory("00:11:22:33:44:55", "appi 42").start();
        try {
            Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
            host.launch(SplashScreenActivity.class, launcher);
            Activity rest = host.runUntilRest(3000);

            assertEquals(LoginActivity.class, rest.getClass());
            assertTrue(rest.findViewById(R.id.login_mail_edt).isShown());
        } finally {
            accessory.stop();
            host.stop();
        }
    }
}
