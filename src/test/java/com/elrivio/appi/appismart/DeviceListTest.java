package com.elrivio.appi.appismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.activation.SharedPrefsManager;
import app.alvania.bt.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** AlvaNiaListActivity: the licence banner, logout, the paired accessories and their pairing. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private AppHost host;
    private final User user = new User();

    @Before
    public void open() throws Exception {
        host = new AppHost();
        user.name = "Ann";
        user.email = "ann@example.org";
        user.licenceType = User.LicenceCategory.Safety;
        new SharedPrefsManager(host.app).saveUser(user);
    }

    @After
    public void close() {
        host.stop();
    }

    private AlvaNiaListActivity list() {
        return host.launch(AlvaNiaListActivity.class, new Intent(host.app, AlvaNiaListActivity.class));
    }

    @Test
    public void theBannerNamesTheStoredLicence() {
        AlvaNiaListActivity safety = list();
        assertEquals(safety.getString(R.string.appi_smart_safety_licence_activated), safety.licenceTextView.getText().toString());

        user.licenceType = User.LicenceCategory.NotDefined;
        new SharedPrefsManager(host.app).saveUser(user);
        assertEquals(View.GONE, list().licenceTextView.getVisibility());
    }

    @Test
    public void loggingOutClearsTheStoredEmailAndReturnsToLogin() {
        AlvaNiaListActivity list = list();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertEquals(list.getString(R.string.log_out_warning), AppHost.dialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", new SharedPrefsManager(host.app).loadUser().email);
        assertEquals(LoginActivity.class.getName(), host.started().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
