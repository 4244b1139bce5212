/*
 * Drives a full dashboard under Robolectric against an Accessory that sends serial lines, and
 * checks what the app does in answer: alert calls, SMS and mail, answering and hanging up calls,
 * and Beep-To-Call. Each test stores the accessory, shapes a ProtectionConfig and opens the
 * dashboard. It then pushes lines such as APC19 or APC20 and inspects started intents, the shadow
 * SmsManager, a local GreenMail SMTP server, the SCO audio state and the web service's entries.
 */
package com.elrivio.appi.appismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import app.activation.MailSender;
import app.activation.SharedPrefsManager;
import app.alvania.bt.model.ProtectionConfig;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Accessory;

/** Protection alerts, calls tied to the accessory and Beep-To-Call, from a connected dashboard. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private AppHost host;
    private Accessory accessory;
    private AlvaNiaDashboardActivity dash;
    private final ProtectionConfig config = new ProtectionConfig();

    @Before
    public void open() throws Exception {
        host = new AppHost();
        accessory = new Accessory("00:11:22:33:44:55", "appi test").start();
        host.storeAccessory();
        config.groupName = "Team A";
        config.protectionType = 2;
        config.alertPhoneNumber = "+33612345678";
        // The shadow telephony gets a network operator and the SMS feature. The last sent
        // multipart SMS is cleared so that a wait below passes only on a new message.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setNetworkOperator("20801");
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    @After
    public void close() {
        accessory.stop();
        host.stop();
    }

    private void dashboard() throws Exception {
        dash = host.dashboard(new Intent(host.app, AlvaNiaDashboardActivity.class), config);
        // The result is ignored here, so later calls to started are compared only with intents
        // that the accessory's lines cause.
        host.started();
    }

    private void accessorySends(String line) throws Exception {
        accessory.send(line);
        // settle gives the app time to read and handle the line before the caller asserts.
        AppHost.settle();
    }

    private boolean scoOn() {
        return host.app.getSystemService(AudioManager.class).isBluetoothScoOn();
    }

    @Test
    public void anAlertOnTheOwnRankCallsSendsTheSmsWithThePositionAndMailsOnce() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through getSmtp().getPort()
        // for the preferences.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            new SharedPrefsManager(host.app).preferences.edit().putString(MailSender.SMTP_HOST_KEY, "127.0.0.1")
                    .putString(MailSender.SMTP_PORT_KEY, String.valueOf(smtp.getSmtp().getPort())).commit();
            LocationManager location = host.app.getSystemService(LocationManager.class);
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            config.alertPhoneActivated = true;
            config.alertSmsActivated = true;
            config.alertEmailActivated = true;
            config.alertEmailAddress = "boss@example.org";
            dashboard();

            // An APC19 whose first value is 0 starts no call. One whose first value is 1, the own
            // rank here, turns the rank-1 icon into the alert animation and calls the alert
            // number.
            accessorySends("APC19=0;1;0");
            assertEquals(null, host.started());
            accessorySends("APC19=1;0;0");
            assertTrue(dash.rssiRank1Img.getDrawable() instanceof AnimationDrawable);
            Intent call = host.started();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:+33612345678", call.getDataString());

            // The SMS goes out only after a position fix arrives, and its text must carry the
            // fix's latitude of 45.5 and the group name.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45.5);
            fix.setLongitude(4.25);
            shadowOf(location).simulateLocation(fix);
            AppHost.waitUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);
            String sms = String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
            assertEquals("+33612345678", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
            assertTrue(sms.contains("Team A") && sms.contains("45.5"));

            // Waits up to 10 seconds for one mail, whose subject is title_mail_alert filled in
            // with the group name.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals(String.format(dash.getString(R.string.title_mail_alert), "Team A"), mail.getSubject());
            assertEquals("boss@example.org", mail.getAllRecipients()[0].toString());

            // The same alert again starts no second call, and a log entry whose message starts
            // with SMS must reach the web service.
            accessorySends("APC19=1;0;0");
            assertEquals(null, host.started());
            AppHost.waitUntil(() -> host.webService.entries.stream().anyMatch(e -> e.get("message").startsWith("SMS")));
        } finally {
            // Stopped in finally, so the SMTP server is shut down even when an assertion fails.
            smtp.stop();
        }
    }

    @Test
    public void aGroupAlertOnIntercomThreeIsDispatchedAsIntercomThree() throws Exception {
        config.protectionType = 3;
        config.alertSmsActivated = true;
        LocationManager location = host.app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        dashboard();
        // The alert arrives as the sixth APC19 value, and with protectionType 3 the SMS text must
        // name intercom 3.
        accessorySends("APC19=0;0;0;0;0;1");
        // A default Location, with no coordinates set, is enough to let the SMS go out.
        shadowOf(location).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        AppHost.waitUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null);

        String sms = String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
        assertTrue(sms, sms.contains("intercom 3"));
    }

    @Test
    public void aRingingCallIsAnsweredDuringAnAlertAndTheAccessoryHangsUp() throws Exception {
        dashboard();
        accessorySends("APC19=1;0;0");
        host.started();
        // A ringing broadcast during the alert must turn on Bluetooth SCO; the off-hook broadcast
        // that follows must mark the call as answered.
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+33699999999");
        host.app.sendBroadcast(ringing);
        // Broadcast receivers run on the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scoOn());

        host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dash.answered.get());
        // HANGUP from the accessory must turn SCO off again.
        accessorySends("HANGUP");
        assertFalse(scoOn());
    }

    @Test
    public void beepToCallCallsOnTheFirstPressAndHangsUpOnTheNextAfterFourSeconds() throws Exception {
        config.beepToCallActivated = true;
        dashboard();
        // The first APC20 calls the alert number and turns SCO on. A second press right away
        // leaves the call up, and a press after the 4-second wait hangs up and turns SCO off.
        accessorySends("APC20");
        Intent call = host.started();
        assertEquals("tel:+33612345678", call.getDataString());
        assertTrue(scoOn());

        accessorySends("APC20");
        assertTrue(scoOn());
        Thread.sleep(4000);
        accessorySends("APC20");
        assertFalse(scoOn());
    }
}
