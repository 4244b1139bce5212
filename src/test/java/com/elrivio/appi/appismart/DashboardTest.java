package com.elrivio.appi.appismart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.activation.SharedPrefsManager;
import app.alvania.bt.model.ProtectionConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.Accessory;

/** The dashboard driving the accessory stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private AppHost host;
    private Accessory accessory;
    private AlvaNiaDashboardActivity dash;
    /**
     * Filled in open and written by host.dashboard as JSON under protection_config before each
     * launch, so the dashboard finds it when it starts.
     */
    private final ProtectionConfig config = new ProtectionConfig();

    @Before
    public void open() throws Exception {
        host = new AppHost();
        accessory = new Accessory("00:11:22:33:44:55", "appi test").start();
        host.storeAccessory();
        config.groupName = "Team A";
        // The first test expects type 2 to show as ic_protected_user.
        config.protectionType = 2;
    }

    @After
    public void close() {
        accessory.stop();
        host.stop();
    }

    /**
     * Stores the opened screen in dash for text() and the assertions. A second call in the same
     * test replaces it.
     */
    private AlvaNiaDashboardActivity dashboard(Intent intent) throws Exception {
        return dash = host.dashboard(intent, config);
    }

    private AlvaNiaDashboardActivity dashboard() throws Exception {
        return dashboard(new Intent(host.app, AlvaNiaDashboardActivity.class));
    }

    /** Waits until the accessory has received the command, then until its reply is applied. */
    private void received(String command) throws Exception {
        // waitUntil fails after 10 s if the command never arrives. settle then idles the main
        // looper ten times at 60 ms intervals, so the reply is already applied when the caller
        // asserts.
        AppHost.waitUntil(() -> accessory.received.contains(command));
        AppHost.settle();
    }

    private String text(int id) {
        // Assumes the id belongs to a TextView on dash. Any other view type throws
        // ClassCastException, and an absent view gives a NullPointerException.
        return ((TextView) dash.findViewById(id)).getText().toString();
    }

    private static int drawable(ImageView view) {
        // Returns the resource id Robolectric recorded when the drawable was created, so the
        // result can be compared with R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theSessionConnectsSendsTheStartupCommandsPollsAndShowsTheAccessory() throws Exception {
        accessory.battery = 3;
        accessory.rankLevels = new int[]{4, 2, 0};
        // func_to_activate carries 2, 3 and 1. The assertion below expects APC06=1, APC07=1 and
        // APC18=1 among the commands sent at start.
        dashboard(new Intent(host.app, AlvaNiaDashboardActivity.class)
                .putIntegerArrayListExtra("func_to_activate", new ArrayList<>(Arrays.asList(2, 3, 1))));
        // Waiting for APC03 gives the startup commands time to arrive before they are checked.
        received("APC03");

        assertTrue(accessory.received.containsAll(Arrays.asList("APC01", "APC02", "APC06=1", "APC07=1", "APC18=1")));
        assertEquals(dash.getString(R.string.status_connected), text(R.id.appi_com_dash_connection_state_txt));
        assertEquals("SN: SN00042", text(R.id.appi_com_dash_serial_txt));
        assertEquals("Team A", text(R.id.appi_com_dash_group_name_txt));
        assertEquals(dash.getString(R.string.status_mode_talk), text(R.id.appi_com_dash_general_mode_value_txt));
        assertEquals(R.drawable.ic_protected_user, drawable(dash.protectionTypeButton));
        assertEquals(R.drawable.ic_battery_level_3, drawable(dash.batteryImg));
        assertEquals(R.drawable.ic_smiley, drawable(dash.rssiRank1Img));
        assertEquals(R.drawable.ic_rssi_level_2, drawable(dash.rssiRank2Img));
        // The window must keep FLAG_KEEP_SCREEN_ON while the session is open.
        assertTrue((dash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        for (String bare : new String[]{"APC03", "APC05", "APC13"})
            accessory.send(bare);
        AppHost.settle();
        // Counts the APC03 commands so far. The main looper's clock is then moved on 3 s, and at
        // least one more APC03 must follow, which shows the poll is scheduled on the main looper.
        int polls = (int) accessory.received.stream().filter("APC03"::equals).count();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.waitUntil(() -> accessory.received.stream().filter("APC03"::equals).count() > polls);
    }

    @Test
    public void theSessionClosesWhenBluetoothGoesOffOrTheAccessoryIsUnpaired() throws Exception {
        dashboard();
        // Sends the adapter's STATE_OFF broadcast. Once the main looper has run the receiver, the
        // dashboard must be finishing.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dash.isFinishing());

        // A second dashboard is opened and replaces the finished one in dash and host.controller.
        dashboard();
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, accessory.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dash.isFinishing());
    }

    @Test
    public void quittingAsksToConfirmLogsATraceAndEndsTheSession() throws Exception {
        dashboard();
        // Back does not finish the screen straight away. It starts a confirmation for result whose
        // message is the quit question filled in with SN00042.
        dash.onBackPressed();
        ShadowActivity.IntentForResult confirm = shadowOf(dash).getNextStartedActivityForResult();
        assertEquals(String.format(dash.getString(R.string.question_quit_monitoring), "SN00042"), confirm.intent.getStringExtra("message"));
        // The confirmation's RESULT_OK ends the session asynchronously, so the test waits for
        // isFinishing instead of checking it at once.
        shadowOf(dash).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        AppHost.waitUntil(dash::isFinishing);

        // The quit is recorded among the stored logs as an entry with type 1 and category 1.
        assertTrue(new SharedPrefsManager(host.app).loadLogs().values().stream().anyMatch(e -> e.type == 1 && e.category == 1));
    }

    @Test
    public void volumeAndAutoAcceptAreSentAndTheRepliesShown() throws Exception {
        dashboard();
        // One press of plus sends APC05=6, and the applied reply shows 6 as the volume.
        dash.plusButton.performClick();
        received("APC05=6");
        assertEquals("6", text(R.id.appi_com_dash_general_volume_value_txt));

        // The fast-menu button changes what plus, minus and start act on. Here the question text
        // switches to auto-accept, and the next plus sends APC06=1 instead of a volume step.
        dash.fastMenuFragment.autoAcceptButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dash.getString(R.string.menu_auto_accept_call), text(R.id.appi_com_dash_screen_question_menu_txt));
        dash.plusButton.performClick();
        received("APC06=1");
        assertEquals(dash.getString(R.string.status_on), dash.fastMenuFragment.autoAcceptStatusText.getText().toString());
    }

    @Test
    public void theChannelWrapsAndIsSentOnStart() throws Exception {
        dashboard();
        dash.fastMenuFragment.channelButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the channel selector open, one minus wraps round to 19, shown as "19 SR". Nothing
        // is sent until start sends APC14=19.
        dash.minusButton.performClick();
        assertEquals("19 SR", text(R.id.appi_com_dash_screen_channel_selecting_txt));
        dash.startButton.performClick();
        received("APC14=19");
        assertTrue(dash.fastMenuFragment.channelStatusText.getText().toString().startsWith("19"));
    }

    @Test
    public void sidetoneIsSentAtOnceAndVoxCalibrates() throws Exception {
        dashboard();
        assertTrue(dash.fastMenuFragment.sidetoneLevelText != null);
        dash.fastMenuFragment.sidetoneButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // For sidetone, plus sends APC22=3 at once, before start. Start then only leaves the level
        // shown as 3.
        dash.plusButton.performClick();
        received("APC22=3");
        dash.startButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", dash.fastMenuFragment.sidetoneLevelText.getText().toString());

        dash.fastMenuFragment.voxButton.performClick();
        received("APC11");
        dash.plusButton.performClick();
        received("APC08=1");
        accessory.send("APC13=1");
        AppHost.settle();
        assertEquals(View.VISIBLE, dash.findViewById(R.id.appi_com_dash_vox_smiley_img).getVisibility());
        dash.startButton.performClick();
        received("APC12");
    }

    @Test
    public void publicEcoBeepAndPtiAreSentAndTheirStatusShown() throws Exception {
        dashboard();
        // Each fast-menu entry is opened and then answered with one key. Minus sends APC07=0 and
        // shows private, plus on eco sends APC09=1, start on beep sends APC10, and plus on PTI
        // sends APC18=1 and shows on.
        dash.fastMenuFragment.privatePublicButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dash.minusButton.performClick();
        received("APC07=0");
        assertEquals(dash.getString(R.string.status_private), dash.fastMenuFragment.privatePublicStatusText.getText().toString());

        dash.fastMenuFragment.ecoButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dash.plusButton.performClick();
        received("APC09=1");
        assertEquals(dash.getString(R.string.status_eco), dash.fastMenuFragment.ecoStatusText.getText().toString());

        dash.fastMenuFragment.beepButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dash.startButton.performClick();
        received("APC10");

        dash.fastMenuFragment.ptiButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dash.plusButton.performClick();
        received("APC18=1");
        assertEquals(dash.getString(R.string.status_on), dash.fastMenuFragment.ptiStatusText.getText().toString());
    }

    @Test
    public void aDeviceWithoutPtiShowsTheUnavailablePopup() throws Exception {
        // With ptiStatus set to -1 before the dashboard opens, the PTI button must start a popup
        // for result, with request code 2 and the PTI-unavailable title.
        accessory.ptiStatus = -1;
        dashboard();
        dash.fastMenuFragment.ptiButton.performClick();

        ShadowActivity.IntentForResult popup = shadowOf(dash).getNextStartedActivityForResult();
        assertEquals(2, popup.requestCode);
        assertEquals(dash.getString(R.string.pti_unavailable_popup_title), popup.intent.getStringExtra("title"));
    }

    @Test
    public void pushToTalkAndTheDuplexSwitchAreSent() throws Exception {
        dashboard();
        // onTouch is called directly with synthetic events: ACTION_DOWN sends APC17=1 and
        // ACTION_UP sends APC17=0.
        dash.onTouch(dash.pttButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        received("APC17=1");
        dash.onTouch(dash.pttButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        received("APC17=0");

        // The duplex switch sends APC16=0 and changes the PTT button's drawable to
        // back_btn_duplex.
        dash.duplexSwitchButton.performClick();
        received("APC16=0");
        assertEquals(R.drawable.back_btn_duplex, drawable(dash.pttButton));
    }

    @Test
    public void theDemoDeviceAppliesEachCommandAsItsOwnReply() throws Exception {
        dash = host.launch(AlvaNiaDashboardActivity.class, new Intent(host.app, AlvaNiaDashboardActivity.class).putExtra("bt_address", "12:34:56:78:43"));
        shadowOf(Looper.getMainLooper()).idle();
        dash.plusButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dash.fastMenuFragment.channelButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After one plus on volume, the channel selector gets two plus presses and start; the
        // channel value must then begin with 03 and the volume read 6.
        dash.plusButton.performClick();
        dash.plusButton.performClick();
        dash.startButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("SN: DEMO0001", text(R.id.appi_com_dash_serial_txt));
        assertEquals("6", text(R.id.appi_com_dash_general_volume_value_txt));
        assertTrue(text(R.id.appi_com_dash_general_channel_value_txt).startsWith("03"));
        assertTrue(accessory.received.isEmpty());

        // host.dashboard is not used here, so no protection config has been stored. The info
        // popup's title must then end with the disabled text.
        dash.protectionTypeButton.performClick();
        // Robolectric does not start the popup, so it is built by hand from the intent the
        // dashboard started for result.
        ProtectionInfoPopupActivity info = Robolectric.buildActivity(ProtectionInfoPopupActivity.class, shadowOf(dash).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(info.titleText.getText().toString().endsWith(info.getString(R.string.disabled_caps)));
    }
}
