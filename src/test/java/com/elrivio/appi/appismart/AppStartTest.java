package com.elrivio.appi.appismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app from its launcher, SplashScreenActivity, as Android starts it, printing each
 * screen until it rests. mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void withNoStoredUserTheSplashHandsOverToTheLoginScreen() throws Exception {
        AppHost host = new AppHost();
        try {
            Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
            host.launch(SplashScreenActivity.class, launcher);
            Activity rest = host.runUntilRest(3000);

            assertEquals(LoginActivity.class, rest.getClass());
            assertTrue(rest.findViewById(R.id.login_mail_edt).isShown());
        } finally {
            host.stop();
        }
    }
}
