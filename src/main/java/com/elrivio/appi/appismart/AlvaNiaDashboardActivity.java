/*
 * Runs the monitoring dashboard for one paired radio unit. It resolves the unit from the stored
 * device list or the demo configuration, builds the screen, and binds a SettingsViewModel whose
 * observers redraw the widgets. Button presses and fast-menu choices become APC command strings.
 * sendBtCommand hands each one to a sender thread, or, for the demo address, feeds it straight
 * back into executeBtMessage. Replies arrive through onSerialData, are queued for the receiver
 * thread, and executeBtMessage turns them into view model values, rank states, alerts and call
 * actions. Connection results, timeouts and Bluetooth adapter or bond changes drive polling,
 * reconnect retries and shutdown, with atomic flags and timestamps carrying state between these
 * callbacks.
 */
package com.elrivio.appi.appismart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.listeners.BaseActivity;
import app.listeners.BatteryLevelObserver;
import app.listeners.BluetoothDisconnectTask;
import app.listeners.DashboardCancelRunnable;
import app.listeners.DashboardChannelObserver;
import app.listeners.DashboardChannelValueObserver;
import app.listeners.DashboardEcoObserver;
import app.listeners.DashboardConnectionObserver;
import app.listeners.DashboardDisableRunnable;
import app.listeners.DashboardDuplexObserver;
import app.listeners.DashboardEnableRunnable;
import app.listeners.DashboardLockObserver;
import app.listeners.DashboardModeObserver;
import app.listeners.DashboardPrivacyObserver;
import app.listeners.DashboardPttObserver;
import app.listeners.ProcessingResetRunnable;
import app.listeners.DashboardScreenObserver;
import app.listeners.DashboardSelectedObserver;
import app.listeners.DashboardSidetoneObserver;
import app.listeners.DashboardStartPollRunnable;
import app.listeners.DashboardStateObserver;
import app.listeners.DashboardRank1StateObserver;
import app.listeners.DashboardStopPollRunnable;
import app.listeners.DashboardStopRunnable;
import app.listeners.DashboardDataReceivedRunnable;
import app.listeners.DashboardTimeoutRunnable;
import app.listeners.DashboardVolumeObserver;
import app.listeners.DashboardVoxObserver;
import app.listeners.DelayedRequestRunnable;
import app.listeners.DashboardFragment;
import app.listeners.FinishActivityTask;
import app.listeners.PtiStatusObserver;
import app.listeners.DashboardKillProcessRunnable;
import app.listeners.ConnectionStatusCheckRunnable;
import app.listeners.ResetDashboardTask;
import app.listeners.StatusTextObserver;

import app.activation.TransferThread;
import app.activation.BluetoothStateReceiver;
import app.activation.CallManager;
import app.activation.CallStateMonitor;
import app.activation.CommandReceiverThread;
import app.activation.CommandSenderThread;
import app.activation.ConnexionObservable;
import app.activation.ConnexionReceiver;
import app.activation.CryptoHelper;
import app.activation.DemoConfig;
import app.activation.HttpComManager;
import app.activation.LocalLogFile;
import app.activation.LogAndTraceManager;
import app.activation.NamedValues;
import app.activation.SharedPrefsManager;

import app.alvania.bt.model.ProtectionConfig;
import app.alvania.bt.model.RadioDevice;

import app.settings.viewmodel.SettingsViewModel;

import app.bt.contract.ReadCallback;

import app.activation.ApcCommands;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Listens for clicks, PTT touches, adapter and bond changes, connection results, received
 * commands, call events and fast-menu clicks. Each callback either updates the view model, sends
 * commands, or changes the connection lifecycle.
 */
public class AlvaNiaDashboardActivity extends BaseActivity implements
        View.OnClickListener, View.OnTouchListener,
        BluetoothStateReceiver.AdapterStateListener, BluetoothStateReceiver.BondStateListener,
        ConnexionObservable.ConnexionListener, CommandReceiverThread.CommandListener,
        CallStateMonitor.CallListener, DashboardFragment.OnFastMenuListener {

    /**
     * Flipped by every toggleFastMenu call. While it is false, the next toggle slides the menu
     * down to its offset position; while it is true, the next toggle slides it back to zero.
     */
    public boolean fastMenuExpanded = false;
    /**
     * Looked up by container id or created in onCreate on a fresh start. toggleFastMenu rotates
     * its two arrows and skips them while this is null.
     */
    public DashboardFragment fastMenuFragment;
    public FragmentContainerView fastMenuContainer;

    /**
     * Holds one inflated body layout at a time; inflateScreen clears it before adding the next
     * one.
     */
    public ConstraintLayout dynamicScreenLayout;

    /**
     * Channel being browsed on the ordinal 2 screen, kept apart from the view model's channel.
     * Plus and minus wrap it within 1..channelMax, and only the start button sends it with APC14.
     */
    public int selectedChannel;
    /**
     * Working vox level, kept in the range -10..10 by plus and minus, with each step sent at once
     * with APC08.
     */
    public int voxValue;
    /**
     * Working sidetone level, kept in the range 0..9, with each plus or minus step sent at once
     * with APC22.
     */
    public int sidetoneValue;
    /**
     * Levels restored by onVoxClicked and onSidetoneClicked when their screen is left through its
     * icon, so edits made on that screen are undone and resent.
     */
    public int voxSavedValue;
    public int sidetoneSavedValue;

    /**
     * Last eco choice sent with APC09. executeBtMessage falls back to it when an APC09 reply
     * carries no value.
     */
    public boolean ecoRequested;

    public TextView connectionStateTxt;
    public TextView serialTxt;
    public TextView valueMinusTxt;
    public TextView valueStartTxt;
    public TextView valuePlusTxt;
    public ImageButton backButton;
    public ImageButton minusButton;
    public ImageButton startButton;
    public ImageButton plusButton;
    public ImageButton duplexSwitchButton;
    public ImageButton protectionTypeButton;
    public ImageButton pttButton;

    public ImageView rssiRank1Img;
    public ImageView rssiRank2Img;
    public ImageView rssiRank3Img;
    public ImageView batteryImg;
    public TextView groupNameTxt;

    /**
     * Loaded in onCreate. protectionType 1, 2 or 3 picks the protection icon and how alerts are
     * dispatched. beepToCallActivated gates APC20 handling and keeps polling alive in onPause.
     */
    public ProtectionConfig protectionConfig;
    /**
     * Entry of the stored device list whose address equals btAddress, or the demo device. Its
     * rank, mode, region and initial values seed the screen and the view model.
     */
    public RadioDevice appiInfo;
    /**
     * Read from the bt_address extra. Comparing it with DemoConfig.ADDRESS switches demo behavior
     * in onCreate, onPause, onResume, onServiceConnected, sendBtCommand and the APC14 reply.
     */
    public String btAddress;

    public SettingsViewModel viewModel;

    public ConnexionReceiver connexionReceiver;

    public CallManager callManager;

    /**
     * Set to true when minus on the ordinal 8 screen sends APC18 with the value 0.
     */
    public AtomicBoolean pendingAbort = new AtomicBoolean(false);

    /**
     * Watcher started by sendBtCommand. A new one is created only when the previous thread is
     * missing, finished or interrupted, so this method keeps at most one running.
     */
    public Thread timeoutThread = null;

    /**
     * Consumer of the queue that onSerialData fills; created and started in onConnexionReached.
     */
    public CommandReceiverThread commandReceiver = null;
    /**
     * Sender of the most recent command; every real-device sendBtCommand call replaces it with a
     * new instance.
     */
    public CommandSenderThread commandSender = null;
    public BluetoothStateReceiver bluetoothBondReceiver;
    public LocalLogFile localLogFile;
    public HttpComManager httpComManager;
    public LogAndTraceManager errorLogger;
    /**
     * Replaced by a new instance on each alert dispatch in the two trigger methods.
     */
    public TransferThread transferThread;
    /**
     * Wall-clock time of the last real-device dispatch. The next sender receives the previous
     * value as its startTime before this is overwritten.
     */
    public long lastCommandTimestamp = 0L;

    /** A retry thread can be launched after a brief BT contact loss in order to attempt to reconnect */
    public Thread retryThread = null;

    /**
     * A single instance is reused: each failed connection in onConnexionReached wraps it in a new
     * Thread.
     */
    public Runnable retryConnectionRunnable = new DashboardScheduler();

    /**
     * The retry wait; DelayedRequestRunnable reads the activity through it.
     */
    public class DashboardScheduler implements Runnable {
        /**
         * Captured when the scheduler is built in the activity's field initializer, so it always
         * refers to this activity instance.
         */
        public final AlvaNiaDashboardActivity activity = AlvaNiaDashboardActivity.this;

        @Override
        public void run() {
            // Sleeps 10 s off the UI thread, then posts DelayedRequestRunnable to the UI thread.
            // onConnexionReached and onSerialData interrupt the sleep once the device responds,
            // which skips the posting, so a retry happens only when nothing arrived in those 10 s.
            Log.i("AlvaNiaDashboardAct", "retryConnectionThread start");
            try {
                Thread.sleep(10000L);
                runOnUiThread(new DelayedRequestRunnable(this));
                Log.i("AlvaNiaDashboardAct", "retryConnectionThread connection retried");
            } catch (InterruptedException ie) {
                Log.i("AlvaNiaDashboardAct", "retryConnectionThread stopped");
            }
            Log.i("AlvaNiaDashboardAct", "retryConnectionThread end");
        }
    }
    public SettingsViewModel.ConnectionState lastRank3State;
    public SettingsViewModel.ConnectionState lastRank1State;
    public SettingsViewModel.ConnectionState lastRank2State;
    /**
     * Alert state from the previous report for each rank and intercom. Null means no report yet
     * and counts as inactive, so the first positive value after start is an activation.
     */
    public Boolean previousPtiRank1;
    public Boolean previousPtiRank2;
    public Boolean previousPtiRank3;
    public Boolean previousPtiIntercom1;
    public Boolean previousPtiIntercom2;
    public Boolean previousPtiIntercom3;

    public Boolean connectedState = null;

    /**
     * Commands requested through the func_to_activate extra, or null when there are none.
     * onConnexionReached sets it back to null after sending them, so they go out once.
     */
    public ArrayList<String> pendingStartupCommands = null;

    /** Equipment information received ? */
    public boolean infoReceived = false;

    /** Initialization should be made the first time only */
    public boolean firstRun = true;
    /**
     * Partial wake lock acquired in onCreate and released in onDestroy; it keeps the CPU running
     * after the screen turns off.
     */
    public PowerManager.WakeLock wakeLock;
    public boolean statusFlag;
    /** Last duplex value whose switch animation has played */
    public boolean duplexShown;
    /** true until the general screen has copied the device's first values into the view model */
    public boolean hasDeviceStatus = true;

    /**
     * Consumed by onConnexionReached. A result code of 1 with this set triggers one more connect
     * with a 15000 timeout, and any unsuccessful result clears it.
     */
    public AtomicBoolean reconnectRequested = new AtomicBoolean(false);
    /**
     * Set in onDestroy and cleared in initBtProcesses and on a successful connection.
     */
    public AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Channels up to ecoChannelMax get the eco or LR suffix and higher ones the SR suffix;
     * channelMax is where browsing wraps. onCreate and the APC02 region field set them to 32 and
     * 32 for region 0, or to 4 and 19 otherwise.
     */
    public int ecoChannelMax = 4;
    public int channelMax = 19;
    /**
     * Call flags for the APC20 beep-to-call flow. Both false means idle, and both true means a
     * call placed by the first press; hangUp clears both.
     */
    public AtomicBoolean pttActive = new AtomicBoolean(false);
    public AtomicBoolean callActive = new AtomicBoolean(false);
    /**
     * Checked by ANSWER and HANGUP replies: ANSWER acts only while this is false, HANGUP only
     * while it is true.
     */
    public AtomicBoolean answered = new AtomicBoolean(false);
    /**
     * Time of the last accepted APC20 press. It stays 0 until the first press, and later presses
     * within 4000 ms of it are ignored.
     */
    public long lastActionTime;

    /**
     * Function called when the PTT button is touched.
     * @param v the touched view
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the PTT button is handled here. Pressing sets pttState to true and lifting sets it
        // to false, and DashboardPttObserver, registered in onCreate, reacts to those values.
        // Other actions, such as a move or cancel, leave pttState unchanged.
        if(v.getId() == R.id.appi_com_dash_ptt_btn) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                viewModel.pttState.setValue(true);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                viewModel.pttState.setValue(false);
            }
        }

        // The return value comes from the activity's own onTouchEvent, not from the button, so
        // that method decides whether the touch counts as consumed.
        return super.onTouchEvent(event);
    }

    /**
     * Function called when one of the dashboard buttons is clicked.
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        Log.i("AlvaNiaDashboardAct", "onClick - " + view.getId());
        Log.i("AlvaNiaDashboardAct", "onClick - v.isClickable() ? " + view.isClickable());

        // Buttons disabled through setMinusButtonState and its siblings are made non-clickable.
        // This check drops their clicks with a log line instead of acting.
        if(view.isClickable()) {
            // Every accepted click gives a 100 ms vibration before its action.
            Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);

            // Back asks for confirmation instead of finishing; the answer returns to
            // onActivityResult with request code 1.
            if(view.getId() == R.id.appi_com_dash_back_img_btn) {
                String message = String.format(getResources()
                    .getString(R.string.question_quit_monitoring), appiInfo.serial);
                showQuitConfirmation(message);
            }

            else if(view.getId() == R.id.appi_com_dash_plus_img_btn) {
                String btCommandStr;
                // screens are matched by their ordinal
                switch(viewModel.getScreen().getValue().ordinal()) {
                    case 0:
                        if(viewModel.getVolumeLevel().getValue() < 10)
                            btCommandStr = ApcCommands.buildCommandWithValue("APC05", String.format(Locale.getDefault(), "%d", viewModel.getVolumeLevel().getValue() + 1));
                        else
                            return;
                        break;
                    case 1:
                        btCommandStr = ApcCommands.buildCommandWithValue("APC06", "1");
                        break;
                    case 2: {
                        // Wraps from channelMax back to 1: with channelMax 19, plus on channel 19
                        // shows 01. Only the label changes here; the start button sends the
                        // choice.
                        if(selectedChannel >= channelMax)
                            selectedChannel = 1;
                        else
                            selectedChannel += 1;

                        // The label exists only while the channel screen is the inflated body,
                        // hence the null check.
                        TextView selectingMyChannelTxt = (TextView) findViewById(R.id.appi_com_dash_screen_channel_selecting_txt);
                        if(selectingMyChannelTxt != null) {
                            SpannableString formattedSelectedValue = formatChannelLabel(selectedChannel, viewModel.getEcoEnabled().getValue());
                            selectingMyChannelTxt.setText(formattedSelectedValue);
                        }
                        return;
                    }
                    case 3:
                        // Sidetone stops at 9. Each step is sent at once and both labels are
                        // redrawn, so plus dims at 9 and minus at 0. Example: 8 becomes 9, APC22
                        // with 9 is sent and plus is disabled.
                        if(sidetoneValue < 9) {
                            sidetoneValue++;
                            sendBtCommand(ApcCommands.buildCommandWithValue("APC22", String.format(Locale.getDefault(), "%d", sidetoneValue)));
                            setMinusLabel(sidetoneValue > 0, getString(R.string.choice_minus));
                            setPlusLabel(sidetoneValue < 9, getString(R.string.choice_plus));
                        }
                        return;
                    case 4:
                        btCommandStr = ApcCommands.buildCommandWithValue("APC07", "1");
                        break;
                    case 5:
                        // Vox stops at 10. Example: 9 becomes 10, APC08 with 10 goes out, and plus
                        // is dimmed while minus stays enabled.
                        if(voxValue < 10) {
                            voxValue++;
                            sendBtCommand(ApcCommands.buildCommandWithValue("APC08", String.format(Locale.getDefault(), "%d", voxValue)));
                            setMinusLabel(voxValue > -10, getString(R.string.choice_minus));
                            setPlusLabel(voxValue < 10, getString(R.string.choice_plus));
                        }
                        return;
                    case 6:
                        // Remembered so that an APC09 reply without a value can still set the eco
                        // state.
                        ecoRequested = true;
                        btCommandStr = ApcCommands.buildCommandWithValue("APC09", "1");
                        break;
                    case 8:
                        btCommandStr = ApcCommands.buildCommandWithValue("APC18", "1");
                        break;
                    default:
                        return;
                }
                // Single send for the cases that break out of the switch rather than returning.
                sendBtCommand(btCommandStr);
            }

            else if(view.getId() == R.id.appi_com_dash_minus_img_btn) {
                String btCommandStr;
                // screens are matched by their ordinal
                switch(viewModel.getScreen().getValue().ordinal()) {
                    case 0:
                        if(viewModel.getVolumeLevel().getValue() > 0)
                            btCommandStr = ApcCommands.buildCommandWithValue("APC05", String.format(Locale.getDefault(), "%d", viewModel.getVolumeLevel().getValue() - 1));
                        else
                            return;
                        break;
                    case 1:
                        btCommandStr = ApcCommands.buildCommandWithValue("APC06", "0");
                        break;
                    case 2: {
                        // Wraps from 1 to channelMax: with channelMax 32, minus on 01 shows 32.
                        if(selectedChannel > 1)
                            selectedChannel -= 1;
                        else
                            selectedChannel = channelMax;

                        TextView selectingMyChannelTxt = (TextView) findViewById(R.id.appi_com_dash_screen_channel_selecting_txt);
                        if(selectingMyChannelTxt != null) {
                            SpannableString formattedSelectedValue = formatChannelLabel(selectedChannel, viewModel.getEcoEnabled().getValue());
                            selectingMyChannelTxt.setText(formattedSelectedValue);
                        }
                        return;
                    }
                    case 3:
                        // Sidetone stops at 0. Example: 1 becomes 0, APC22 with 0 is sent and
                        // minus is dimmed.
                        if(sidetoneValue > 0) {
                            sidetoneValue--;
                            sendBtCommand(ApcCommands.buildCommandWithValue("APC22", String.format(Locale.getDefault(), "%d", sidetoneValue)));
                            setMinusLabel(sidetoneValue > 0, getString(R.string.choice_minus));
                            setPlusLabel(sidetoneValue < 9, getString(R.string.choice_plus));
                        }
                        return;
                    case 4:
                        btCommandStr = ApcCommands.buildCommandWithValue("APC07", "0");
                        break;
                    case 5:
                        // Vox stops at -10. Example: -9 becomes -10, APC08 with -10 goes out and
                        // minus is dimmed.
                        if(voxValue > -10) {
                            voxValue--;
                            sendBtCommand(ApcCommands.buildCommandWithValue("APC08", String.format(Locale.getDefault(), "%d", voxValue)));
                            setMinusLabel(voxValue > -10, getString(R.string.choice_minus));
                            setPlusLabel(voxValue < 10, getString(R.string.choice_plus));
                        }
                        return;
                    case 6:
                        ecoRequested = false;
                        btCommandStr = ApcCommands.buildCommandWithValue("APC09", "0");
                        break;
                    case 8:
                        // The flag is raised before the APC18 command with 0 is built and sent.
                        pendingAbort.set(true);
                        btCommandStr = ApcCommands.buildCommandWithValue("APC18", "0");
                        break;
                    default:
                        return;
                }
                sendBtCommand(btCommandStr);
            }

            else if(view.getId() == R.id.appi_com_dash_start_img_btn) {
                // Start commits local edits. On ordinals 2, 3 and 5 a value is sent only if it
                // differs from the view model, and then the screen returns to GENERAL. Ordinal 7
                // sends APC10 and stays on its screen; any other screen does nothing.
                SettingsViewModel.VoxMode initialMode = viewModel.getScreen().getValue();
                SettingsViewModel.VoxMode finalMode = SettingsViewModel.VoxMode.GENERAL;

                // screens are matched by their ordinal
                switch(initialMode.ordinal()) {
                    case 2: {
                        Integer rawSelectedValue = viewModel.getChannel().getValue();
                        // The Integer is unboxed and compared by value. Example: view model
                        // channel 5 with selectedChannel 7 sends APC14 with 7, while 7 against 7
                        // sends nothing.
                        if(rawSelectedValue != selectedChannel)
                            sendBtCommand(ApcCommands.buildCommandWithValue("APC14", String.valueOf(selectedChannel)));

                        break;
                    }
                    case 3: {
                        Integer lastValue = viewModel.getSidetone().getValue();
                        if(lastValue != sidetoneValue)
                            sendBtCommand(ApcCommands.buildCommandWithValue("APC22", String.valueOf(sidetoneValue)));

                        break;
                    }
                    case 5: {
                        Integer voxLevel = viewModel.getVoxLevel().getValue();
                        if(voxLevel != voxValue)
                            sendBtCommand(ApcCommands.buildCommandWithValue("APC08", String.valueOf(voxValue)));

                        // APC12 is sent every time the vox screen is confirmed, whether or not the
                        // level changed.
                        sendBtCommand(ApcCommands.buildCommand("APC12"));
                        break;
                    }
                    case 7:
                        sendBtCommand(ApcCommands.buildCommand("APC10"));
                        return;
                    default:
                        return;
                }
                viewModel.screen.setValue(finalMode);

            }

            else if(view.getId() == R.id.appi_com_dash_switch_ptt_duplex_btn) {
                // Flips duplex from the view model's current value; setDuplexEnabled updates the
                // view model first and then sends APC16.
                boolean previous = viewModel.getDuplexEnabled().getValue();

                setDuplexEnabled(!previous);
            }

            else if(view.getId() == R.id.appi_com_dash_protection_type_img_btn) {
                Intent intent = new Intent(this,
                        ProtectionInfoPopupActivity.class);

                // Request code 3; onActivityResult does nothing for it beyond the superclass call.
                startActivityForResult(intent, 3);
            }
        }
        else
            Log.i("AlvaNiaDashboardAct", "onClick - not clickable !");
    }

    /**
     * Picks the RSSI icon from the state's ordinal. Ordinals 0 to 5 have icons, and any other
     * ordinal leaves the image unchanged. A null state raises an AssertionError instead of being
     * skipped.
     */
    public final void setRssiIcon(SettingsViewModel.ConnectionState rssiState, ImageView rssiImg) {
        if(rssiState == null) {
            throw new AssertionError("rssiState should not be null");
        }
        int drawableId = -1;
        // states are matched by their ordinal
        switch (rssiState.ordinal()) {
            case 0:
                drawableId = R.drawable.ic_smiley;
                break;
            case 1:
                drawableId = R.drawable.ic_rssi_level_0;
                break;
            case 2:
                drawableId = R.drawable.ic_rssi_level_1;
                break;
            case 3:
                drawableId = R.drawable.ic_rssi_level_2;
                break;
            case 4:
                drawableId = R.drawable.ic_rssi_level_3;
                break;
            case 5:
                drawableId = R.drawable.ic_rssi_level_4;
                break;
            default: /* Ignore */ break;
        }
        if(drawableId != -1) {
            rssiImg.setImageResource(drawableId);
        }
    }

    /**
     * Uses the same ordinal mapping as setRssiIcon, but with alert animations. The drawable is set
     * on the view before start() runs, and an unmatched ordinal leaves both the image and any
     * animation untouched.
     */
    public final void setAlertAnimation(SettingsViewModel.ConnectionState rssiState, ImageView rssiImg) {
        int drawableId = -1;
        AnimationDrawable anim_lst = null;
        // states are matched by their ordinal
        switch (rssiState.ordinal()) {
            case 0:
                drawableId = R.drawable.anim_lst_alert_pti_smiley;
                anim_lst = (AnimationDrawable)getDrawable(drawableId);
                rssiImg.setImageDrawable(anim_lst);
                break;
            case 1:
                drawableId = R.drawable.anim_lst_alert_pti_level_0;
                anim_lst = (AnimationDrawable)getDrawable(drawableId);
                rssiImg.setImageDrawable(anim_lst);
                break;
            case 2:
                drawableId = R.drawable.anim_lst_alert_pti_level_1;
                anim_lst = (AnimationDrawable)getDrawable(drawableId);
                rssiImg.setImageDrawable(anim_lst);
                break;
            case 3:
                drawableId = R.drawable.anim_lst_alert_pti_level_2;
                anim_lst = (AnimationDrawable)getDrawable(drawableId);
                rssiImg.setImageDrawable(anim_lst);
                break;
            case 4:
                drawableId = R.drawable.anim_lst_alert_pti_level_3;
                anim_lst = (AnimationDrawable)getDrawable(drawableId);
                rssiImg.setImageDrawable(anim_lst);
                break;
            case 5:
                drawableId = R.drawable.anim_lst_alert_pti_level_4;
                anim_lst = (AnimationDrawable)getDrawable(drawableId);
                rssiImg.setImageDrawable(anim_lst);
                break;
            default: /* Ignore */ break;
        }
        if(anim_lst != null) {
            anim_lst.start();
        }
    }

    /**
     * Clears both call flags only if endCall returns normally. Any exception, including a failed
     * cast when the callback is not a CallManager, is logged and saved, and the flags keep their
     * values.
     */
    public final void hangUp(final ReadCallback call) {
        try {
            ((CallManager) call).endCall(this);

            pttActive.set(false);
            callActive.set(false);
        }
        catch(Exception e) {
            Log.e("AlvaNiaDashboardAct", "executeBtMessage - ", e);
            errorLogger.saveException(e);
        }
    }

    /**
     * Function called when phone bluetooth stack connection has reached a new state
     * @param state The instantaneous state of phone bluetooth stack
     */
    @Override
    public void onAdapterStateChanged(BluetoothStateReceiver.AdapterState state) {
        Log.i("AlvaNiaDashboardAct", "onBluetoothStateChanged: btState = "
                + state.name());

        // Any adapter state other than ON closes the dashboard, so switching Bluetooth off ends
        // monitoring.
        if(!state.equals(BluetoothStateReceiver.AdapterState.ON)) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters in this method: the device and protection configuration must be resolved
        // before the fragment, views and view model use them, and the receivers are registered
        // last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appi_com_dashboard);
        btAddress = this.getIntent().getStringExtra("bt_address");
        // Each code in func_to_activate becomes a command to send after connection: 1 maps to
        // APC18 1, 2 to APC06 1 and 3 to APC07 1, and other codes are skipped. Example: [3, 1]
        // queues APC07 and then APC18.
        if (this.getIntent().hasExtra("func_to_activate")) {
            Log.i("AlvaNiaDashboardAct", "onCreate - cmd at first detected");
            ArrayList<Integer> commandsToExecuteAtFirst = this.getIntent().getExtras()
                    .getIntegerArrayList("func_to_activate");
            if(commandsToExecuteAtFirst != null && (commandsToExecuteAtFirst.size() > 0)) {
                pendingStartupCommands = new ArrayList<>();
                for(int commandCode : commandsToExecuteAtFirst) {
                    switch(commandCode) {
                        case 1:
                            Log.i("AlvaNiaDashboardAct", "onCreate - TYPE_COMMAND_PTI cmd at first detected");
                            pendingStartupCommands.add(ApcCommands.buildCommandWithValue("APC18", "1"));
                            break;
                        case 2:
                            Log.i("AlvaNiaDashboardAct", "onCreate - TYPE_COMMAND_AUTO_ACCEPT_CALL cmd at first detected");
                            pendingStartupCommands.add(ApcCommands.buildCommandWithValue("APC06", "1"));
                            break;
                        case 3:
                            Log.i("AlvaNiaDashboardAct", "onCreate - TYPE_COMMAND_PUBLIC_MODEL cmd at first detected");
                            pendingStartupCommands.add(ApcCommands.buildCommandWithValue("APC07", "1"));
                            break;
                    }
                }
            }
        }
        //Check BT address corresponds to a recognized AlvaNia device
        if (!btAddress.equals(DemoConfig.ADDRESS))
        {
            SharedPrefsManager prefsManager = new SharedPrefsManager(this);
            RadioDevice appiFound = null;
            String macToFind = btAddress;
            // Linear search of the stored list by exact address; the first match wins.
            for (RadioDevice alvania : prefsManager.loadAlvaNiaList()) {
                if(alvania.address.equals(macToFind))
                {
                    appiFound = alvania;
                    break;
                }
            }
            appiInfo = appiFound;
            if (appiFound == null) {
                // An unknown address aborts onCreate with this error rather than showing an empty
                // dashboard.
                throw new ExceptionInInitializerError("AlvaNia not recognized");
            }
            protectionConfig = prefsManager.loadProtectionConfig();
            if (protectionConfig == null) {
                throw new AssertionError("mProtectionConfig == null");
            }
        }
        else
        {
            // The demo device comes from DemoConfig, and its protection configuration is optional.
            appiInfo = DemoConfig.create();
            // The demo protects nothing unless a configuration is stored.
            protectionConfig = new SharedPrefsManager(this).loadProtectionConfig();
            if (protectionConfig == null) {
                protectionConfig = new ProtectionConfig();
                protectionConfig.protectionType = 1;
            }
        }
        // The fragment is looked up or added only on a fresh start; after recreation the fragment
        // manager restores it itself. The sidetone capability travels in the bundle under the
        // app_version_code key.
        if(savedInstanceState == null) {
            fastMenuFragment =
                (DashboardFragment) getSupportFragmentManager().findFragmentById(R.id.appi_com_dash_fast_menu_lyt);

            if(fastMenuFragment == null) {
                fastMenuFragment = new DashboardFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("app_version_code", appiInfo.haveSidetone);
                fastMenuFragment.setArguments(bundle);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setReorderingAllowed(true);
                fragmentTransaction.add(R.id.appi_com_dash_fast_menu_lyt, fastMenuFragment, null);
                fragmentTransaction.commit();
            }
        }

        fastMenuContainer = (FragmentContainerView) findViewById(R.id.appi_com_dash_fast_menu_lyt);

        ConstraintLayout generalLayout = findViewById(R.id.appi_com_dash_general_screen_lyt);
        ConstraintLayout questionsLayout = findViewById(R.id.appi_com_dash_question_screen_lyt);
        ConstraintLayout channelsLayout = findViewById(R.id.appi_com_dash_channel_screen_lyt);
        ConstraintLayout voxLayout = findViewById(R.id.appi_com_dash_vox_screen_lyt);

        dynamicScreenLayout = findViewById(R.id.appi_com_dash_dynamic_screen);

        // Inflating with the parent but with attachToRoot false gives the view the parent's layout
        // params, and the explicit addView then attaches it once. The general screen is the first
        // body.
        View rootView = getLayoutInflater()
            .inflate(R.layout.content_appi_com_dashboard_general_screen,
            dynamicScreenLayout,
            false);
        dynamicScreenLayout.addView(rootView);

        backButton = findViewById(R.id.appi_com_dash_back_img_btn);
        minusButton = findViewById(R.id.appi_com_dash_minus_img_btn);
        startButton = findViewById(R.id.appi_com_dash_start_img_btn);
        plusButton = findViewById(R.id.appi_com_dash_plus_img_btn);
        protectionTypeButton = findViewById(R.id.appi_com_dash_protection_type_img_btn);
        duplexSwitchButton = findViewById(R.id.appi_com_dash_switch_ptt_duplex_btn);
        pttButton = findViewById(R.id.appi_com_dash_ptt_btn);

        connectionStateTxt = findViewById(R.id.appi_com_dash_connection_state_txt);
        serialTxt = findViewById(R.id.appi_com_dash_serial_txt);
        valueMinusTxt = findViewById(R.id.appi_com_dash_value_minus_txt);
        valueStartTxt = findViewById(R.id.appi_com_dash_value_start_txt);
        valuePlusTxt = findViewById(R.id.appi_com_dash_value_plus_txt);
        groupNameTxt = findViewById(R.id.appi_com_dash_group_name_txt);

        rssiRank1Img = findViewById(R.id.appi_com_dash_rssi_rank1_img);
        rssiRank2Img = findViewById(R.id.appi_com_dash_rssi_rank2_img);
        rssiRank3Img = findViewById(R.id.appi_com_dash_rssi_rank3_img);

        batteryImg = findViewById(R.id.appi_com_dash_battery_img);

        groupNameTxt.setText(protectionConfig.groupName);
        // Protection types 1, 2 and 3 each pick an icon; any other value keeps the layout's
        // default image.
        switch(protectionConfig.protectionType) {
            case 1:
                protectionTypeButton.setImageResource(R.drawable.ic_protected_none);
                break;
            case 2:
                protectionTypeButton.setImageResource(R.drawable.ic_protected_user);
                break;
            case 3:
                protectionTypeButton.setImageResource(R.drawable.ic_protected_group);
                break;
        }

        backButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        // PTT uses a touch listener because it needs both the press and the release, not just a
        // click.
        pttButton.setOnTouchListener(this);
        protectionTypeButton.setOnClickListener(this);
        duplexSwitchButton.setOnClickListener(this);

        // Scoped to this activity, so the view model and its LiveData survive a configuration
        // change.
        viewModel = new ViewModelProvider(AlvaNiaDashboardActivity.this)
            .get(SettingsViewModel.class);

        // Each observer is tied to this activity's lifecycle and receives the activity so it can
        // update the widgets. Observers registered here get the latest values, including those set
        // further down, once the activity is started.
        viewModel.getScreen().observe(this, new DashboardScreenObserver(this));

        viewModel.getConnected().observe(this, new DashboardConnectionObserver(this));

        viewModel.getRank1State().observe(this, new DashboardRank1StateObserver(this));

        viewModel.getRank2State().observe(this, new DashboardSelectedObserver(this));

        viewModel.getRank3State().observe(this, new DashboardStateObserver(this));

        viewModel.getRank1Alert().observe(this, new DashboardChannelObserver(this));

        viewModel.getRank2Alert().observe(this, new DashboardModeObserver(this));

        viewModel.getRank3Alert().observe(this, new DashboardLockObserver(this));

        // batteryLevel and pttState are plain view model fields that may still be null, so they
        // are created before being observed; batteryLevel starts at 0.
        if (viewModel.batteryLevel == null) {
            viewModel.batteryLevel = new MutableLiveData<>(0);
        }
        viewModel.batteryLevel.observe(this, new BatteryLevelObserver(this));

        viewModel.getVoxLevel().observe(this, new DashboardVoxObserver(this));

        viewModel.getVolumeLevel().observe(this, new DashboardVolumeObserver(this));

        viewModel.getChannel().observe(this, new DashboardChannelValueObserver(this));

        viewModel.getAutoAccept().observe(this, new StatusTextObserver(this));

        viewModel.getPublicMode().observe(this, new DashboardPrivacyObserver(this));

        viewModel.getEcoEnabled().observe(this, new DashboardEcoObserver(this));

        viewModel.getDuplexEnabled().observe(this, new DashboardDuplexObserver(this));

        // pttState starts without a value, so no press or release goes out before the button is
        // touched.
        if (viewModel.pttState == null) {
            viewModel.pttState = new MutableLiveData<>();
        }
        viewModel.pttState.observe(this, new DashboardPttObserver(this));

        viewModel.getPtiEnabled().observe(this, new PtiStatusObserver(this));

        viewModel.getSidetone().observe(this, new DashboardSidetoneObserver(this));

        serialTxt.setText("SN: " + appiInfo.serial);
        // Marks the view model connected, clears all three ranks, then marks this device's own
        // rank as Me. Ranks 0, 1 and 2 map to rank1State to rank3State, and any other rank leaves
        // all three Disconnected.
        viewModel.setConnected(true);
        viewModel.rank1State.setValue(SettingsViewModel.ConnectionState.Disconnected);
        viewModel.rank2State.setValue(SettingsViewModel.ConnectionState.Disconnected);
        viewModel.rank3State.setValue(SettingsViewModel.ConnectionState.Disconnected);

        switch (appiInfo.rank) {
            case 0:
                viewModel.rank1State.setValue(SettingsViewModel.ConnectionState.Me);
                break;

            case 1:
                viewModel.rank2State.setValue(SettingsViewModel.ConnectionState.Me);
                break;

            case 2:
                viewModel.rank3State.setValue(SettingsViewModel.ConnectionState.Me);
                break;
        }

        // The window flag keeps the screen on while the dashboard is visible, and the partial wake
        // lock keeps the CPU running after the screen goes off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Appi-Smart::WakeLockTag");
        wakeLock.acquire();

        // Seeds the view model from the stored device data until the first APC02 reply replaces
        // it; a PTI status above 0 counts as enabled.
        viewModel.batteryLevel.setValue(appiInfo.batteryLevel);
        viewModel.setAutoAccept(appiInfo.autoAcceptCall);
        viewModel.setPublicMode(appiInfo.isPublic);
        viewModel.setEcoEnabled(appiInfo.isEco);
        viewModel.setPtiEnabled(appiInfo.ptiStatus > 0);
        viewModel.setSidetone(appiInfo.sidetone);

        // Region 0 gives 32 and 32, and any other region gives 4 and 19; the same rule is applied
        // again when APC02 reports the region.
        ecoChannelMax = appiInfo.region == 0 ? 32 : 4;
        channelMax = appiInfo.region != 0 ? 19 : 32;

        // The error logger writes locally and through HttpComManager. It must exist before any
        // callback that logs or saves exceptions.
        localLogFile = new LocalLogFile(this);
        httpComManager = new HttpComManager(new CryptoHelper());
        errorLogger = new LogAndTraceManager(localLogFile, new SharedPrefsManager(this), httpComManager);

        //BT Adapter and bond state monitoring
        bluetoothBondReceiver = new BluetoothStateReceiver();
        // The receiver is created here but registered in onStart and unregistered in onStop, so
        // adapter and bond callbacks arrive only while the activity is started.
        bluetoothBondReceiver.adapterListener = this;
        bluetoothBondReceiver.bondListener = this;

        // Both singletons now report to this instance. The broadcast actions below reach
        // connexionReceiver through the local broadcast manager until onDestroy unregisters it.
        ConnexionObservable.instance.listener = this;
        connexionReceiver = new ConnexionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elrivio.appi.appismart.CONNEXION_REACHED");
        filter.addAction("appismart.intent.action.ERROR");
        filter.addAction("com.elrivio.appi.appismart.EXCEPTION_ERROR");
        filter.addAction("com.elrivio.appi.appismart.SERIAL_READ");
        filter.addAction("com.elrivio.appi.appismart.TIMEOUT_REACHED");
        filter.addAction("com.elrivio.appi.appismart.BT_CONN_LOST");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(connexionReceiver, filter);

        CallStateMonitor.instance.listener = this;

    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the UI thread, so each runOnUiThread call here executes immediately
        // and in order. The sequence is: stop the processes, flag the stop, kill the command
        // process if a receiver exists, disconnect Bluetooth, then unregister the local receiver
        // and release the wake lock.
        super.onDestroy();
        Log.i("AlvaNiaDashboardAct", "stopProcesses");
        runOnUiThread(new DashboardStopRunnable(this));
        stopRequested.set(true);
        if (commandReceiver != null) {
            runOnUiThread(new DashboardKillProcessRunnable(this));
        }
        runOnUiThread(new BluetoothDisconnectTask(this));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connexionReceiver);
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("AlvaNiaDashboardAct", "onStart");
        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter();
        // Listens for adapter on/off and bond changes; paired with the unregister call in onStop.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        this.registerReceiver(bluetoothBondReceiver, filter);

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("AlvaNiaDashboardAct", "onStop");
        unregisterReceiver(bluetoothBondReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("AlvaNiaDashboardAct", "onPause");
        // Only a real device with protection type 1 and beep-to-call off stops polling and shows
        // as disconnected when the dashboard goes to the background. Otherwise polling continues
        // while paused, so alerts and button presses still arrive.
        if(!btAddress.equals(DemoConfig.ADDRESS) && protectionConfig.protectionType == 1 && !protectionConfig.beepToCallActivated) {
            runOnUiThread(new DashboardStopPollRunnable(this));

            viewModel.setConnected(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("AlvaNiaDashboardAct", "onResume");

        // setTurnScreenOn exists from API 27 on; it lets the activity turn the screen on when it
        // comes to the front.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
        }
        // For a real device, both this method and onServiceConnected start the session. This
        // covers resumes where the service is already bound as well as first starts where binding
        // completes later.
        if(!btAddress.equals(DemoConfig.ADDRESS))
            if(serviceBound) {
                resumeBtSession();
            }
    }

    @Override
    public void onConnexionReached(int resultCode, RadioDevice btConfig) {
        Log.i("AlvaNiaDashboardAct", "onConnexionReached - resultCode = " + resultCode);
        // Any result cancels a pending retry wait, since this result supersedes it.
        if(retryThread != null && !retryThread.isInterrupted())
            retryThread.interrupt();
        // A success that arrives while the activity is finishing takes the failure path below.
        if(resultCode == 0 && !isFinishing()) {

            if(commandReceiver == null || !commandReceiver.isAlive()) {
                // A fresh receiver thread is built when there is none or the old one was
                // interrupted; start() is then called on whichever thread is held.
                if(commandReceiver == null || commandReceiver.isInterrupted()) {
                    commandReceiver = new CommandReceiverThread();
                    commandReceiver.listener = this;
                }
                commandReceiver.start();
            }

            // Regular polling of the ranks' status
            BluetoothConnectionService connectionService = service;
            // Status request for the three ranks, used as the repeating poll.
            String regularCommand = ApcCommands.buildCommand("APC03");
            Log.i("BtConnexionService", "startRegularBtCommand");
            // Polling with APC03 is started at most once per service through
            // the service's authorized flag. run() is called directly on this thread for the first pass
            // rather than posted to the new handler.
            if (!connectionService.authorized.get()) {
                // The HandlerThread gives the service a background looper for the repeating status
                // check, and the runnable is also stored as the service's timeoutRunnable.
                HandlerThread regularCommandThread = new HandlerThread("RegularBtCommandThread");
                regularCommandThread.start();
                connectionService.handler = new Handler(regularCommandThread.getLooper());
                connectionService.connecting.set(false);
                ConnectionStatusCheckRunnable regularCommandRunnable = new ConnectionStatusCheckRunnable(connectionService, regularCommand);
                connectionService.timeoutRunnable = regularCommandRunnable;
                regularCommandRunnable.run();
            }

            // Startup commands are sent 200 ms apart on the calling thread. An interrupt during a
            // pause is only logged and the loop continues.
            if (pendingStartupCommands != null && (pendingStartupCommands.size() > 0)) {
                Log.i("AlvaNiaDashboardAct", " mViewModel.getMuted().observe - mCommandListToRunFirst not null");
                for(String cmd: pendingStartupCommands) {
                    sendBtCommand(cmd);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        Log.e("AlvaNiaDashboardAct", "onConnexionReached - Thread.sleep(200);", ie);
                    }
                }
                pendingStartupCommands = null;
            }


            // Widgets are enabled on the UI thread, stopRequested is cleared, and APC02 asks the
            // device for its full status; executeBtMessage uses the reply to fill the view model.
            runOnUiThread(new DashboardEnableRunnable(this));

            stopRequested.set(false);

            sendBtCommand(ApcCommands.buildCommand("APC02"));
        }
        else {
            runOnUiThread(new DashboardDisableRunnable(this));
            // Result code 1 reconnects once with a 15000 timeout if a reconnect was requested, and
            // any other failure only clears the request. In both cases a new retry thread waits 10
            // s before retrying.
            if(resultCode == 1) {
                if(reconnectRequested.get()) {
                    service.connect(appiInfo, 15000);
                    reconnectRequested.set(false);
                }
            }
            else
                reconnectRequested.set(false);

            retryThread = new Thread(retryConnectionRunnable);
            retryThread.start();
        }
    }

    @Override
    public void onTimeout() {
        Log.i("AlvaNiaDashboardAct", "onTimeOutReached");

        // Posted to the UI thread rather than run on the caller's thread.
        runOnUiThread(new ResetDashboardTask(this));
    }

    @Override
    // Handles result of external activities
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("AlvaNiaDashboardAct", "onActivityResult");
        // Only a confirmed quit (request 1 from showQuitConfirmation) acts: the service is marked
        // as connecting and FinishActivityTask runs on its own thread. Results for requests 2 and
        // 3 need no handling here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            service.connecting.set(true);
            new Thread(new FinishActivityTask(this))
                .start();
        }
    }

    @Override
    public void onErrorMessage(String error) {
        Log.i("AlvaNiaDashboardAct", "onError - " + error);
        // The cancel work is posted to the UI thread; the error text is only logged.
        runOnUiThread(new DashboardCancelRunnable(this));
    }


    @Override
    public void onExceptionError(Exception e) {
        Log.e("AlvaNiaDashboardAct", "onExceptionError - ", e);

        // Only the exception's message is saved offline, and the processing state is reset on the
        // UI thread.
        errorLogger.saveLogOffline(LogAndTraceManager.LogType.KNOWN_EXCEPTION,
                "Http Exception error : " + e.getMessage());
        runOnUiThread(new ProcessingResetRunnable(this));
    }

    @Override
    public void onSerialData(String message) {
        Log.i("AlvaNiaDashboardAct", "onSerialRead - " + message);

        //Make the incoming message human-friendly
        NamedValues msg = ApcCommands.parseMessage(message);
        Log.i("AlvaNiaDashboardAct", "message.typeMessage = " + msg.name);
        Log.i("AlvaNiaDashboardAct", "message.values " + (msg.values == null ? "null" : msg.values.toString()));
        // Unrecognized messages are dropped. A recognized one shows the link works, so a pending
        // retry is interrupted, the message is queued for the receiver thread, and a data-received
        // task is posted to the main looper.
        if(!msg.name.equals("UNRECOGNIZED")) {
                Log.i("AlvaNiaDashboardAct", "message was added to queue");
                if(retryThread != null && !retryThread.isInterrupted())
                    retryThread.interrupt();
                if(commandReceiver != null)
                    commandReceiver.commandQueue.offer(msg);
                // The synchronized block guards only the post, with the activity as the lock.
                synchronized (AlvaNiaDashboardActivity.this) {
                    new Handler(Looper.getMainLooper()).post(new DashboardDataReceivedRunnable(this));
                }
        }
    }

    /**
     * Default handler method on back press event
     */
    @Override
    public void onBackPressed() {
        // Same confirmation as the back button, with the answer returning under request code 1.
        String message = String.format(getResources()
            .getString(R.string.question_quit_monitoring), appiInfo.serial);
        showQuitConfirmation(message);
    }


    @Override
    public void onBondStateChanged(BluetoothDevice device, BluetoothStateReceiver.BondState bondState) {
        Log.i("AlvaNiaDashboardAct", "onBluetoothBondStateChanged: bondState = "
                + bondState.name());
        // Any bond state other than BONDED closes the dashboard, whichever device the broadcast
        // reports.
        if(!bondState.equals(BluetoothStateReceiver.BondState.BONDED)) {
            finish();
        }
    }

    @Override
    public void onConnectionLost(String message) {
        // A lost connection leads to an APC03 status request through the normal send path.
        sendBtCommand(ApcCommands.buildCommand("APC03"));
    }

    /**
     * Function called when the PTI icon is clicked.
     *
     * @param view the clicked view
     */
    @Override
    @SuppressWarnings("UnusedParameters")
    public void onPtiClicked(View view) {
        final Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
        // A PTI status of -1 shows an information popup under request code 2 instead of the PTI
        // screen; mode "M" selects the other message text.
        if(appiInfo.ptiStatus != -1) {
            // Otherwise the icon toggles between the PTI screen and the general screen.
            if (viewModel.getScreen().getValue() == SettingsViewModel.VoxMode.PTI)
                viewModel.screen.setValue(SettingsViewModel.VoxMode.GENERAL);
            else
                viewModel.screen.setValue(SettingsViewModel.VoxMode.PTI);
        } else {
            Intent intent = new Intent(this, OkPopupMessageWithTitleActivity
                .class);
            intent.putExtra("title", getString(R.string.pti_unavailable_popup_title));
            SpannableString messageContent;
            if(appiInfo.mode.equals("M"))
                messageContent = new SpannableString(getString(R.string.pti_unavailable_multi_popup_message));
            else
                messageContent = new SpannableString(getString(R.string.pti_unavailable_popup_message));
            intent.putExtra("message", messageContent);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Function called when the eco/lr switch button is clicked.
     *
     * @param view the clicked view
     */
    @Override
    @SuppressWarnings("UnusedParameters")
    public void onEcoLrClicked(View view) {
        final Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
        // Toggles between the ECO screen and the general screen; no command is sent here.
        if(viewModel.getScreen().getValue() == SettingsViewModel.VoxMode.ECO)
            viewModel.screen.setValue(SettingsViewModel.VoxMode.GENERAL);
        else
            viewModel.screen.setValue(SettingsViewModel.VoxMode.ECO);
    }

    /**
     * Function called when the channel selection icon is clicked.
     *
     * @param view the clicked view
     */
    @Override
    @SuppressWarnings("UnusedParameters")
    public void onSelectChannelClicked(View view) {
        final Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
        // Leaving through the icon resets selectedChannel to the device's channel, which drops any
        // browsing; entering keeps the last value.
        if(viewModel.getScreen().getValue() == SettingsViewModel.VoxMode.SELECTCHANNEL) {
            selectedChannel = viewModel.getChannel().getValue();
            viewModel.screen.setValue(SettingsViewModel.VoxMode.GENERAL);
        }
        else
            viewModel.screen.setValue(SettingsViewModel.VoxMode.SELECTCHANNEL);
    }

    /**
     * Function called when the auto accept call icon is clicked.
     *
     * @param view the clicked view
     */
    @Override
    @SuppressWarnings("UnusedParameters")
    public void onAutoAcceptClicked(View view) {
        final Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
        if(viewModel.getScreen().getValue() == SettingsViewModel.VoxMode.AUTOACCEPTCALL)
            viewModel.screen.setValue(SettingsViewModel.VoxMode.GENERAL);
        else
            viewModel.screen.setValue(SettingsViewModel.VoxMode.AUTOACCEPTCALL);
    }

    /**
     * Function called when the vox icon is clicked.
     *
     * @param view the clicked view
     */
    @Override
    @SuppressWarnings("UnusedParameters")
    public void onVoxClicked(View view) {
        final Vibrator v =
            (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
        // Leaving through the icon ends calibration with APC12, restores voxSavedValue both
        // locally and in the view model, and resends it with APC08, so edits made on this screen
        // are dropped. Only the start button keeps them.
        if(viewModel.getScreen().getValue() == SettingsViewModel.VoxMode.VOX) {
            viewModel.screen.setValue(SettingsViewModel.VoxMode.GENERAL);
            sendBtCommand(ApcCommands.buildCommand("APC12"));
            viewModel.setVoxLevel(voxSavedValue);
            voxValue = voxSavedValue;
            sendBtCommand(ApcCommands.buildCommandWithValue("APC08", String.format(Locale.getDefault(), "%d", voxValue)));
        }
        else {
            viewModel.screen.setValue(SettingsViewModel.VoxMode.VOX);
        }

    }

    /**
     * Function called when the sidetone icon is clicked.
     *
     * @param view the clicked view
     */
    @Override
    @SuppressWarnings("UnusedParameters")
    public void onSidetoneClicked(View view) {
        final Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
        // The saved sidetone is restored and resent with APC22 before the screen returns to
        // GENERAL, which discards edits made on this screen.
        if(viewModel.getScreen().getValue() == SettingsViewModel.VoxMode.SIDETONE) {
            viewModel.setSidetone(sidetoneSavedValue);
            sidetoneValue = sidetoneSavedValue;
            sendBtCommand(ApcCommands.buildCommandWithValue("APC22", String.format(Locale.getDefault(), "%d", sidetoneValue)));
            viewModel.screen.setValue(SettingsViewModel.VoxMode.GENERAL);
        }
        else {
            viewModel.screen.setValue(SettingsViewModel.VoxMode.SIDETONE);
        }
    }

    /**
     * Function called when the private/public icon is clicked.
     *
     * @param view the clicked view
     */
    @Override
    @SuppressWarnings("UnusedParameters")
    public void onPrivatePublicClicked(View view) {
        final Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
        // Toggles between the private/public screen and the general screen; the setting itself is
        // sent from that screen's plus and minus.
        if(viewModel.getScreen().getValue() == SettingsViewModel.VoxMode.PRIVATEPUBLIC)
            viewModel.screen.setValue(SettingsViewModel.VoxMode.GENERAL);
        else
            viewModel.screen.setValue(SettingsViewModel.VoxMode.PRIVATEPUBLIC);
    }

    /**
     * Function called when the beep icon is clicked.
     *
     * @param view the clicked view
     */
    @Override
    @SuppressWarnings("UnusedParameters")
    public void onBeepClicked(View view) {
        final Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
        // Toggles between the beep screen and the general screen; the start button on the ordinal
        // 7 screen sends APC10.
        if(viewModel.getScreen().getValue() == SettingsViewModel.VoxMode.BEEP)
            viewModel.screen.setValue(SettingsViewModel.VoxMode.GENERAL);
        else
            viewModel.screen.setValue(SettingsViewModel.VoxMode.BEEP);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        // The parameter shadows the inherited service field; only its nullness is checked here.
        if (service != null) {
            // The demo device is never connected, as in onResume.
            if (!btAddress.equals(DemoConfig.ADDRESS))
                resumeBtSession();
        } else {
            // A null binder is logged and saved offline, and no connection is attempted.
            Log.w("AlvaNiaDashboardAct", "onServiceConnected - service is null");
            errorLogger.saveLogOffline(LogAndTraceManager.LogType.KNOWN_EXCEPTION,
                    "service connexion failed");
        }
    }

    /**
     * Logs the voluntary end of monitoring and asks the user to confirm quitting
     */
    public final void showQuitConfirmation(String message) {
        // The navigation log entry uses the phone's current date and falls back to empty strings
        // for a null serial or name. IO and JSON failures during logging are only logged, so the
        // confirmation popup still opens.
        try {

            String deviceName = appiInfo.name;

            Date date = new Date();
            errorLogger.logCategory(LogAndTraceManager.LogCategory.NAVIGATION,
                    String.format("DATE PHONE: %s - MONITORING - fin volontaire - module n.%s MAC:%s - %s",
                    date.toString(), appiInfo.serial != null ? appiInfo.serial : "",
                    appiInfo.address,
                    deviceName != null ? deviceName : ""));
        } catch (IOException
                | JSONException
                e1) {
            Log.e("AlvaNiaDashboardAct",
                    "quitActivityBySuccess - log", e1);
        }

        Intent intent = new Intent(this, ConfirmPopupMessageActivity
            .class);
        intent.putExtra("message", message);
        // Request code 1 routes the user's answer to onActivityResult.
        startActivityForResult(intent, 1);
    }

    /** Function used to reinitialize BT data */
    public final void initBtProcesses() {
        Log.i("AlvaNiaDashboardAct", "initializeBtProcesses() called");

        // Clears stopRequested before connecting, with a 20000 timeout.
        stopRequested.set(false);

        service.connect(appiInfo,20000);
    }

    public final void resumeBtSession() {
        // Shows the dashboard as disconnected until a reply arrives. When this is not the first
        // run and APC02 info has been received, it clears stale queued replies and re-requests
        // APC02. Otherwise it clears firstRun and connects again through initBtProcesses.
        viewModel.setConnected(false);
        if(!firstRun && infoReceived) {
            if (commandReceiver != null)
                commandReceiver.commandQueue.clear();
            sendBtCommand(ApcCommands.buildCommand("APC02"));
        }
        else {
            firstRun = false;
            initBtProcesses();
        }

        // Polling restarts in every case.
        runOnUiThread(new DashboardStartPollRunnable(this));
    }

    /**
     * Sends one command string, asynchronously for a real device and synchronously through
     * executeBtMessage for the demo address.
     */
    public final void sendBtCommand(String cmdString) {
        Log.i("AlvaNiaDashboardAct", "sendBtCommandAsynchronous");

        // For the demo address the command is parsed as if the device had sent it and is executed
        // at once, so it acts as its own reply. For example, APC05 with "8" sets the volume to 8
        // directly.
        if(!btAddress.equals(DemoConfig.ADDRESS)) {
            // Each command gets a new sender and a new single-thread executor, so no shared
            // executor orders them. Each sender instead receives the time of the previous dispatch
            // as its startTime.
            commandSender = new CommandSenderThread(service, 50L);
            long previousTimestamp = lastCommandTimestamp;
            commandSender.message = cmdString;
            commandSender.startTime = previousTimestamp;
            Log.i("BtAppiCmdSenderReceiver", "start: this.getState() " + commandSender.getState().name());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(commandSender);
            lastCommandTimestamp = System.currentTimeMillis();
            // A timeout watcher is started only when none is alive.
            if(timeoutThread == null || !timeoutThread.isAlive() || timeoutThread.isInterrupted()) {
                timeoutThread = new Thread(new DashboardTimeoutRunnable(this));
                timeoutThread.start();
            }
        }
        else {
            NamedValues msg = ApcCommands.parseMessage(cmdString);
            executeBtMessage(msg);
        }
    }

    /** Executes a message received from the AlvaNia (or simulated in demo mode) */
    public final void executeBtMessage(NamedValues msg) {
        // A null message or name is ignored. Replies for APC05, APC06, APC07, APC09, APC10, APC18
        // and a one-value APC03 fall through to the end and return the screen to GENERAL. Every
        // other branch returns early and leaves the screen as it is.
        if(msg != null && msg.name != null) {
            Log.i("AlvaNiaDashboardAct", "reading " + msg.name);

            // Example: in demo mode, APC05 with 8 sets the volume to 8 and also returns the screen
            // to GENERAL.
            if (msg.name.equals("APC05")) /*volume change*/ {
                if (msg.values != null && msg.values.length > 0)
                    viewModel.setVolumeLevel(Integer.parseInt(msg.values[0]));
            }
            else if (msg.name.equals("APC02")) /*information command*/
            {
                Log.i("AlvaNiaDashboardAct", "TYPE_COMMAND_INFOS values :");
                for (int i = 0; i < msg.values.length; i++) {
                    Log.i("AlvaNiaDashboardAct", "value[" + i + "] " + msg.values[i]);
                }
                // APC02 fields are positional: 1 battery, 3 volume, 4 channel, 5 kit (mode M
                // only), 6 auto accept, 7 public, 8 vox and 9 eco. Optional fields follow: 10
                // duplex, 11 PTI, 12 rank alerts, 13 intercom alerts, 14 sidetone and 15 region.
                // Fields 0 and 2 are not read, and fields up to 9 are read without a length check.
                viewModel.batteryLevel.setValue(Integer.parseInt(msg.values[1]));
                viewModel.setVolumeLevel(Integer.parseInt(msg.values[3]));
                viewModel.setChannel(Integer.parseInt(msg.values[4]));
                viewModel.setAutoAccept(Integer.parseInt(msg.values[6]) > 0);
                viewModel.setPublicMode(Integer.parseInt(msg.values[7]) > 0);
                viewModel.setVoxLevel(Integer.parseInt(msg.values[8]));
                viewModel.setEcoEnabled(Integer.parseInt(msg.values[9]) > 0);
                if (appiInfo != null && appiInfo.mode.equals("M")) {
                    appiInfo.kit = Integer.parseInt(msg.values[5]);
                    setGeneralKitValue(appiInfo.kit);

                }
                // Duplex is on when field 10 is 0 or negative and defaults to on when the field is
                // absent, matching APC16, where 0 means duplex.
                if (msg.values.length > 10) {
                    viewModel.setDuplexState(Integer.parseInt(msg.values[10]) <= 0);
                } else {
                    viewModel.setDuplexState(true);
                }

                // PTI defaults to off when field 11 is absent.
                if (msg.values.length > 11) {
                    viewModel.setPtiEnabled(Integer.parseInt(msg.values[11]) > 0);
                }
                else {
                    viewModel.setPtiEnabled(false);
                }

                int rank1Value = 0;
                int rank2Value = 0;
                int rank3Value = 0;
                // Field 12 holds three comma-separated rank values. With exactly 13 fields they
                // trigger the rank-only alert at once; with more, they are held for the combined
                // check with field 13. On a parse failure the error is logged and saved, and ranks
                // parsed before the failure keep their values.
                if (msg.values.length > 12) {
                    String ptiState = msg.values[12];
                    String[] ptiValues = ptiState.split(",");
                    if (ptiValues.length >= 3) {
                        try {
                            rank1Value = Integer.parseInt(ptiValues[0]);
                            rank2Value = Integer.parseInt(ptiValues[1]);
                            rank3Value = Integer.parseInt(ptiValues[2]);
                            if(msg.values.length <= 13) {
                                triggerThreeRankAlert(rank1Value, rank2Value, rank3Value);
                            }
                        } catch (Exception e) {
                            Log.e("AlvaNiaDashboardAct", "executeBtMessage - PTI Alerte (without Intercom)", e);
                            errorLogger.saveException(e);
                        }
                    }
                }
                // Field 13 holds three intercom values. If it splits into fewer than three parts,
                // no alert check runs for this reply at all, not even for the ranks.
                if (msg.values.length > 13) {
                    String intercomState = msg.values[13];
                    String[] intercomValues = intercomState.split(",");
                    if (intercomValues.length >= 3) {
                        try {
                            int intercom1Value = Integer.parseInt(intercomValues[0]);
                            int intercom2Value = Integer.parseInt(intercomValues[1]);
                            int intercom3Value = Integer.parseInt(intercomValues[2]);

                            triggerAlertIfNecessary(rank1Value, rank2Value, rank3Value, intercom1Value, intercom2Value, intercom3Value);


                        } catch (Exception e) {
                            Log.e("AlvaNiaDashboardAct", "executeBtMessage - PTI Alerte (with Intercom)", e);
                            errorLogger.saveException(e);
                        }
                    }
                }
                if(msg.values.length > 14) {
                    Log.i("AlvaNiaDashboardAct", "sidetone from get info = " + msg.values[14]);
                    // Sidetone is updated only when field 14 is present.
                    viewModel.setSidetone(Integer.parseInt(msg.values[14]));
                }

                if(msg.values.length > 15) {
                    Log.i("AlvaNiaDashboardAct", "region detected from get info = " + msg.values[15]);

                    try {
                        // A field 15 value above 0 sets the limits to 4 and 19, 0 or below sets 32
                        // and 32, and an unparsable value falls back to 4 and 19.
                        if(Integer.parseInt(msg.values[15]) > 0) {
                            ecoChannelMax = 4;
                            channelMax = 19;
                        }
                        else {
                            ecoChannelMax = 32;
                            channelMax = 32;
                        }
                    } catch (Exception e) {
                        //Silent exception
                        ecoChannelMax = 4;
                        channelMax = 19;
                    }
                }

                // Marks that full status has arrived, which lets resumeBtSession re-request status
                // instead of reconnecting.
                infoReceived = true;
                return;

            } else if (msg.name.equals("APC03")) /*ranks' status*/ {
                // Three values update the two ranks other than this device's own, which keeps its
                // Me state. An unknown status code gives null and leaves that rank unchanged.
                // Example: own rank 1 with values 3, 0, 2 sets rank1State to Level3 and rank3State
                // to Level2.
                if (msg.values != null && msg.values.length >= 3) {
                    if (appiInfo.rank != 0) {
                        SettingsViewModel.ConnectionState newState = getNewBtStatus(Integer.parseInt(msg.values[0]));
                        if (newState != null)
                            viewModel.rank1State.setValue(newState);
                    }

                    if (appiInfo.rank != 1) {
                        SettingsViewModel.ConnectionState newState = getNewBtStatus(Integer.parseInt(msg.values[1]));
                        if (newState != null)
                            viewModel.rank2State.setValue(newState);
                    }

                    if (appiInfo.rank != 2) {
                        SettingsViewModel.ConnectionState newState = getNewBtStatus(Integer.parseInt(msg.values[2]));
                        if (newState != null)
                            viewModel.rank3State.setValue(newState);
                    }
                    return;
                }
                // A single-value APC03 is read as an auto accept flag, true when the value
                // contains a 1.
                if (msg.values == null || msg.values.length != 1)
                    return;
                viewModel.setAutoAccept(msg.values[0].contains("1"));
            } else if (msg.name.equals("APC04")) {
                if(msg.values != null && msg.values.length > 0) {
                    viewModel.batteryLevel.setValue(Integer.parseInt(msg.values[0]));
                }
                return;
            } else if (msg.name.equals("APC06")) /*auto accept calls change*/ {
                if(msg.values == null || msg.values.length <= 0)
                    return;
                // Flags in APC06, APC07 and single-value APC03 replies are true when the value
                // contains the character 1.
                viewModel.setAutoAccept(msg.values[0].contains("1"));
            } else if (msg.name.equals("APC07")) /*public/private change*/ {
                if(msg.values == null || msg.values.length <= 0)
                    return;
                viewModel.setPublicMode(msg.values[0].contains("1"));
            } else if (msg.name.equals("APC08")) /*vox value*/ {
                // Without a value, the local voxValue is echoed into the view model.
                if (msg.values != null && msg.values.length > 0)
                    viewModel.setVoxLevel(Integer.parseInt(msg.values[0]));
                else
                    viewModel.setVoxLevel(voxValue);
                return;
            } else if (msg.name.equals("APC09")) /*eco change*/ {
                // Without values, ecoRequested is used.
                if (msg.values != null && msg.values.length > 0)
                    viewModel.setEcoEnabled(msg.values[0].contains("1"));
                else
                    viewModel.setEcoEnabled(ecoRequested);
            } else if (msg.name.equals("APC10")) /*beep*/ {
                Log.i("AlvaNiaDashboardAct", "Beep executed");
            } else if (msg.name.equals("APC11")) /*calibration vox launched*/ {
                Log.i("AlvaNiaDashboardAct", "Calibration Vox started");
                return;
            } else if (msg.name.equals("APC12")) /*calibration vox end*/ {
                Log.i("AlvaNiaDashboardAct", "Calibration Vox ended");
                return;
            } else if (msg.name.equals("APC13")) /*calibration vox detection*/ {
                Log.i("AlvaNiaDashboardAct", "Calibration Vox detected");
                // The detection image is shown only when the first value is exactly "1" and hidden
                // otherwise, including when values are null.
                ImageView alertImg = findViewById(R.id.appi_com_dash_vox_smiley_img);
                if (alertImg != null) {
                    int visible = View.VISIBLE;
                    if (msg.values == null || !msg.values[0].equals("1"))
                        visible = View.INVISIBLE;
                    alertImg.setVisibility(visible);
                }
                return;
            } else if (msg.name.equals("APC14")) /*confirming changing channel*/ {
                if (msg.values != null && msg.values.length > 0)
                    Log.i("AlvaNiaDashboardAct", "confirming changing channel to " + msg.values[0]);
                Log.i("AlvaNiaDashboardAct", "executeBtMessag - CommandInterpreter.TYPE_COMMAND_CHANGE_CHANNEL)");
                // A channel confirmation re-requests APC02 so the new channel is read back. The
                // demo has no device to read it back from, so it applies the confirmed channel.
                if (btAddress.equals(DemoConfig.ADDRESS))
                    viewModel.setChannel(Integer.parseInt(msg.values[0]));
                else
                    sendBtCommand(ApcCommands.buildCommand("APC02"));
                return;
            } else if (msg.name.equals("APC15")) /*channel changed*/ {
                if (msg.values != null && msg.values.length > 0)
                    Log.i("AlvaNiaDashboardAct", "channel changed to " + msg.values[0]);
                return;
            }
            else if (msg.name.equals("APC18")) /*PTI change*/ {
                if(msg.values == null || msg.values.length <= 0)
                    return;
                viewModel.setPtiEnabled(Integer.parseInt(msg.values[0]) > 0);
            }
            else if (msg.name.equals("APC19")) /*confirming activation of the alert functions*/ {
                if (msg.values != null && msg.values.length >= 3) {
                    // Three values go to the rank-only alert check; more than three are read as
                    // three ranks plus intercoms 1 to 3 at indexes 3 to 5.
                    int rank1Value = Integer.parseInt(msg.values[0]);
                    int rank2Value = Integer.parseInt(msg.values[1]);
                    int rank3Value = Integer.parseInt(msg.values[2]);
                    if (msg.values.length > 3) {
                        int intercom1Value = Integer.parseInt(msg.values[3]);
                        int intercom2Value = Integer.parseInt(msg.values[4]);
                        int intercom3Value = Integer.parseInt(msg.values[5]);
                        triggerAlertIfNecessary(rank1Value, rank2Value, rank3Value, intercom1Value, intercom2Value, intercom3Value);
                    } else {
                        triggerThreeRankAlert(rank1Value, rank2Value, rank3Value);
                    }
                }
                return;
            }
            else if (msg.name.equals("APC16")) /*confirming activation of the duplex mode*/ {
                if (msg.values != null && msg.values.length >= 1) {
                    int value = Integer.parseInt(msg.values[0]);
                    // Duplex is on when the value is 0, mirroring setDuplexEnabled.
                    viewModel.setDuplexState(value == 0);
                }
                return;
            }
            else if (msg.name.equals("APC17")) /*confirming activation of the ptt*/ {
                // The PTT image follows the reply only while duplex is off; with duplex on, the
                // reply is ignored.
                if(!viewModel.getDuplexEnabled().getValue()) {
                    if (msg.values != null && msg.values.length >= 1) {
                        int hearPttValue = Integer.parseInt(msg.values[0]);
                        pttButton.setImageResource(hearPttValue > 0 ? R.drawable.back_btn_ptt_enabled : R.drawable.back_btn_ptt_disabled);
                    }
                }
                return;
            }
            else if (msg.name.equals("APC20")) /*button pressed*/ {
                // Presses act only with beep-to-call enabled, and not while a call is active
                // without PTT. Presses within 4000 ms of the last accepted one are dropped.
                // Example: after a press accepted at 10 s, a press at 13 s is ignored and one at
                // 15 s is handled.
                if (protectionConfig.beepToCallActivated && (pttActive.get() || !callActive.get())) {
                    if (lastActionTime != 0 && System.currentTimeMillis() - lastActionTime <= 4000) {
                        return;
                    }

                    // The time is recorded before acting, so even a press that does nothing
                    // further, such as PTT active without a call, restarts the 4000 ms window.
                    lastActionTime = System.currentTimeMillis();
                    // The first press switches duplex on, sets both flags and starts the call. A
                    // second press while both flags are set ends it through hangUp, which
                    // clears both flags.
                    if (!pttActive.get() && !callActive.get()) {
                        //First button press
                        if (callManager == null)
                            callManager = new CallManager(this);

                        // Duplex is switched on and both flags are set before the call to the
                        // configured alert number is placed in Bluetooth mode.
                        setDuplexEnabled(true);
                        pttActive.set(true);
                        callActive.set(true);
                        callManager.setBluetoothMode(true);
                        callManager.makeCall(this, protectionConfig.alertPhoneNumber);
                    } else if (pttActive.get()) {
                        //Second button press
                        if (callActive.get()) {
                            if (callManager == null)
                                callManager = new CallManager(this);

                            hangUp(callManager);
                        }
                    }
                }
                return;
            }
            else if (msg.name.equals("ANSWER")) {
                // Answers only an active call not yet answered; each branch creates the
                // CallManager on demand if it does not exist yet.
                if (callActive.get() && !answered.get()) {
                    if (callManager == null)
                        callManager = new CallManager(this);

                    callManager.setBluetoothMode(true);
                    callManager.answerCall();
                }
                return;
            }
            else if (msg.name.equals("HANGUP")) {
                // Hangs up only an answered, active call.
                if (callActive.get() && answered.get()) {
                    if (callManager == null)
                        callManager = new CallManager(this);

                    hangUp(callManager);
                }
                return;
            }
            else if (msg.name.equals("APC22")) /*sidetone change*/ {
                if (msg.values != null && msg.values.length > 0)
                    viewModel.setSidetone(Integer.parseInt(msg.values[0]));
                return;
            }
            else
                return;
            // Reached only by the fall-through branches listed at the top of this method.
            viewModel.screen.setValue(SettingsViewModel.VoxMode.GENERAL);
        }
    }

    /**
     * Edge-triggered alert handling for three ranks and three intercoms. A value above 0 counts as
     * an activation only when the previous report for that slot was not active, and a null
     * previous state counts as inactive. Example: rank 2 reports 0, then 1, then 1; only the
     * middle report is an activation, and a later 0 rearms it.
     */
    public final void triggerAlertIfNecessary(final int rank1AlertValue, final int rank2AlertValue, final int rank3AlertValue, final int intercom1AlertValue, final int intercom2AlertValue, final int intercom3AlertValue) {
        Log.i("AlvaNiaDashboardAct", "triggerAlertIfNecessary");
        final boolean rank1PreviouslyActive = previousPtiRank1 != null && previousPtiRank1;
        final boolean rank2PreviouslyActive = previousPtiRank2 != null && previousPtiRank2;
        final boolean rank3PreviouslyActive = previousPtiRank3 != null && previousPtiRank3;
        final boolean intercom1PreviouslyActive = previousPtiIntercom1 != null && previousPtiIntercom1;
        final boolean intercom2PreviouslyActive = previousPtiIntercom2 != null && previousPtiIntercom2;
        final boolean intercom3PreviouslyActive = previousPtiIntercom3 != null && previousPtiIntercom3;
        final boolean rank1ActivationDetected = (rank1AlertValue > 0) && !rank1PreviouslyActive;
        final boolean rank2ActivationDetected = (rank2AlertValue > 0) && !rank2PreviouslyActive;
        final boolean rank3ActivationDetected = (rank3AlertValue > 0) && !rank3PreviouslyActive;
        final boolean intercom1ActivationDetected = (intercom1AlertValue > 0) && !intercom1PreviouslyActive;
        final boolean intercom2ActivationDetected = (intercom2AlertValue > 0) && !intercom2PreviouslyActive;
        final boolean intercom3ActivationDetected = (intercom3AlertValue > 0) && !intercom3PreviouslyActive;
        Log.i("AlvaNiaDashboardAct", String.format("triggerAlertIfNecessary - mPreviousPtiStateRank1?%s - mPreviousPtiStateRank2?%s - mPreviousPtiStateRank3?%s - mPreviousPtiStateIntercom1?%s - mPreviousPtiStateIntercom2?%s - mPreviousPtiStateIntercom3?%s",
                previousPtiRank1 == null ? "null" : previousPtiRank1,
                previousPtiRank2 == null ? "null" : previousPtiRank2,
                previousPtiRank3 == null ? "null" : previousPtiRank3,
                previousPtiIntercom1 == null ? "null" : previousPtiIntercom1,
                previousPtiIntercom2 == null ? "null" : previousPtiIntercom2,
                previousPtiIntercom3 == null ? "null" : previousPtiIntercom3));
        Log.i("AlvaNiaDashboardAct", String.format("triggerAlertIfNecessary - rank1AlertValue?%s - rank2AlertValue?%s - rank3AlertValue?%s - intercom1AlertValue?%s - intercom2AlertValue?%s - intercom3AlertValue?%s",
                rank1AlertValue,
                rank2AlertValue,
                rank3AlertValue,
                intercom1AlertValue,
                intercom2AlertValue,
                intercom3AlertValue));

        // The view model always gets the current states, and the previous-state fields are updated
        // before any dispatch decision, so a repeated report never dispatches twice. The intercom
        // LiveData fields are created on first use.
        viewModel.rank1Alert.setValue(rank1AlertValue > 0);
        viewModel.rank2Alert.setValue(rank2AlertValue > 0);
        viewModel.rank3Alert.setValue(rank3AlertValue > 0);
        if (viewModel.intercom1Alert == null)
            viewModel.intercom1Alert = new MutableLiveData<>(false);
        viewModel.intercom1Alert.setValue(intercom1AlertValue > 0);
        if (viewModel.intercom2Alert == null)
            viewModel.intercom2Alert = new MutableLiveData<>(false);
        viewModel.intercom2Alert.setValue(intercom2AlertValue > 0);
        if (viewModel.intercom3Alert == null)
            viewModel.intercom3Alert = new MutableLiveData<>(false);
        viewModel.intercom3Alert.setValue(intercom3AlertValue > 0);
        previousPtiRank1 = rank1AlertValue > 0;
        previousPtiRank2 = rank2AlertValue > 0;
        previousPtiRank3 = rank3AlertValue > 0;
        previousPtiIntercom1 = intercom1AlertValue > 0;
        previousPtiIntercom2 = intercom2AlertValue > 0;
        previousPtiIntercom3 = intercom3AlertValue > 0;

        // Protection type 1 only displays alerts and dispatches nothing.
        int protectionType = protectionConfig.protectionType;
        if (protectionType == 1)
            return;

        ArrayList<Integer> functionIds;

        // Type 2 reacts only to a new activation on this device's own rank and always dispatches
        // the single id 1. Example: with own rank 2, a new rank 3 activation dispatches [1], while
        // a new rank 1 activation alone does nothing.
        if (protectionType == 2 && ((appiInfo.rank == 0 && rank1ActivationDetected)
                || (appiInfo.rank == 1 && rank2ActivationDetected)
                || (appiInfo.rank == 2 && rank3ActivationDetected))) {
            // alert on the user's own rank
            setDuplexEnabled(true);
            transferThread = new TransferThread(this, protectionConfig);
            functionIds = new ArrayList<Integer>(1);
            functionIds.add(1);
        } else if (protectionType == 3
                && (rank1ActivationDetected || rank2ActivationDetected || rank3ActivationDetected
                || intercom1ActivationDetected || intercom2ActivationDetected || intercom3ActivationDetected)) {
            // alert on the whole group
            setDuplexEnabled(true);
            // Type 3 lists every new activation in order: 1 to 3 for ranks, 4 to 6 for intercoms.
            // Example: new rank 3 and intercom 1 activations give [3, 4].
            functionIds = new ArrayList<Integer>();
            if (rank1ActivationDetected)
                functionIds.add(1);
            if (rank2ActivationDetected)
                functionIds.add(2);
            if (rank3ActivationDetected)
                functionIds.add(3);
            if (intercom1ActivationDetected)
                functionIds.add(4);
            if (intercom2ActivationDetected)
                functionIds.add(5);
            if (intercom3ActivationDetected)
                functionIds.add(6);
            transferThread = new TransferThread(this, protectionConfig);
        } else {
            return;
        }

        // Duplex is already on by this point; the dispatch also receives whether a call is active.
        transferThread.dispatch(
                this,
                callActive.get(),
                functionIds,
                errorLogger);
    }

    /**
     * Applies the same edge detection and dispatch as triggerAlertIfNecessary, for reports without
     * intercom values. The intercom previous states and LiveData are left untouched, so ids 4 to 6
     * never appear.
     */
    public final void triggerThreeRankAlert(final int rank1AlertValue, final int rank2AlertValue, final int rank3AlertValue) {
        Log.i("AlvaNiaDashboardAct", "triggerAlertIfNecessary");
        final boolean rank1PreviouslyActive = previousPtiRank1 != null && previousPtiRank1;
        final boolean rank2PreviouslyActive = previousPtiRank2 != null && previousPtiRank2;
        final boolean rank3PreviouslyActive = previousPtiRank3 != null && previousPtiRank3;
        final boolean rank1ActivationDetected = (rank1AlertValue > 0) && !rank1PreviouslyActive;
        final boolean rank2ActivationDetected = (rank2AlertValue > 0) && !rank2PreviouslyActive;
        final boolean rank3ActivationDetected = (rank3AlertValue > 0) && !rank3PreviouslyActive;
        Log.i("AlvaNiaDashboardAct", String.format("triggerAlertIfNecessary - mPreviousPtiStateRank1?%s - mPreviousPtiStateRank2?%s - mPreviousPtiStateRank3?%s",
                previousPtiRank1 == null ? "null" : previousPtiRank1,
                previousPtiRank2 == null ? "null" : previousPtiRank2,
                previousPtiRank3 == null ? "null" : previousPtiRank3));
        Log.i("AlvaNiaDashboardAct", String.format("triggerAlertIfNecessary - rank1AlertValue?%s - rank2AlertValue?%s - rank3AlertValue?%s",
                rank1AlertValue,
                rank2AlertValue,
                rank3AlertValue));

        viewModel.rank1Alert.setValue(rank1AlertValue > 0);
        viewModel.rank2Alert.setValue(rank2AlertValue > 0);
        viewModel.rank3Alert.setValue(rank3AlertValue > 0);
        previousPtiRank1 = rank1AlertValue > 0;
        previousPtiRank2 = rank2AlertValue > 0;
        previousPtiRank3 = rank3AlertValue > 0;

        int protectionType = protectionConfig.protectionType;
        if (protectionType == 1)
            return;

        ArrayList<Integer> functionIds;

        if (protectionType == 2 && ((appiInfo.rank == 0 && rank1ActivationDetected)
                || (appiInfo.rank == 1 && rank2ActivationDetected)
                || (appiInfo.rank == 2 && rank3ActivationDetected))) {
            // alert on the user's own rank
            setDuplexEnabled(true);
            transferThread = new TransferThread(this, protectionConfig);
            functionIds = new ArrayList<Integer>(1);
            functionIds.add(1);
        } else if (protectionType == 3
                && (rank1ActivationDetected || rank2ActivationDetected || rank3ActivationDetected)) {
            // alert on the whole group
            setDuplexEnabled(true);
            functionIds = new ArrayList<Integer>();
            if (rank1ActivationDetected)
                functionIds.add(1);
            if (rank2ActivationDetected)
                functionIds.add(2);
            if (rank3ActivationDetected)
                functionIds.add(3);
            transferThread = new TransferThread(this, protectionConfig);
        } else {
            return;
        }

        transferThread.dispatch(
                this,
                callActive.get(),
                functionIds,
                errorLogger);
    }

    /**
     * Updates the view model before sending. APC16 carries 0 to enable duplex and 1 to disable it,
     * the inverse of the boolean. In demo mode the command runs through executeBtMessage at once.
     */
    public final void setDuplexEnabled(boolean enabled) {
        viewModel.duplexEnabled.setValue(enabled);
        sendBtCommand(ApcCommands.buildCommandWithValue("APC16", enabled ? "0" : "1"));
    }

    /** Maps a rank status value to its connection state, or null if the value is unknown
     * @param btStatus
     */
    private SettingsViewModel.ConnectionState getNewBtStatus(int btStatus) {
        // Example: 3 gives Level3 and 7 gives null, which callers treat as no change. No status
        // code maps to Me.
        SettingsViewModel.ConnectionState btStatusEnum = null;
        switch(btStatus) {
            case 0: btStatusEnum = SettingsViewModel.ConnectionState.Disconnected; break;
            case 1: btStatusEnum = SettingsViewModel.ConnectionState.Level1; break;
            case 2: btStatusEnum = SettingsViewModel.ConnectionState.Level2; break;
            case 3: btStatusEnum = SettingsViewModel.ConnectionState.Level3; break;
            case 4: btStatusEnum = SettingsViewModel.ConnectionState.Level4; break;
        }
        return btStatusEnum;
    }

    /** Updates the minus label and, when connected, the button's state */
    public final void setMinusLabel(boolean enabled, String label) {
        //updating label
        valueMinusTxt.setText(label);
        // While disconnected, only the text changes; the button keeps its previous alpha and
        // clickability.
        if(viewModel.getConnected().getValue())
            setMinusButtonState(enabled);
    }

    /** Shows or hides the three choice buttons and their labels; hidden ones keep their space */
    public final void showChoices(boolean show) {
        // Alpha and clickability are not touched, so a shown button keeps the enabled state last
        // set on it.
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        minusButton.setVisibility(visibility);
        startButton.setVisibility(visibility);
        plusButton.setVisibility(visibility);
        valueMinusTxt.setVisibility(visibility);
        valueStartTxt.setVisibility(visibility);
        valuePlusTxt.setVisibility(visibility);
    }

    /** Updates the minus button's state (enabled/disabled) */
    public final void setMinusButtonState(boolean enabled) {
        //updating label
        valueMinusTxt.setAlpha(enabled ? 1.0f :0.25f);
        //updating button
        minusButton.setAlpha(enabled ? 1.0f :0.25f);
        // onClick rejects a non-clickable button, and the 0.25 alpha marks it as disabled.
        minusButton.setClickable(enabled);
    }

    /** Updates the start label and the button's state */
    public final void setStartLabel(boolean enabled, String label) {
        //updating label
        valueStartTxt.setText(label);
        // Unlike the minus and plus labels, the start button's state is applied whether or not the
        // dashboard is connected.
        setStartButtonState(enabled);
    }

    /** Updates the start button's state (enabled/disabled) */
    public final void setStartButtonState(boolean enabled) {
        //updating label
        valueStartTxt.setAlpha(enabled ? 1.0f :0.25f);
        //updating button
        startButton.setAlpha(enabled ? 1.0f :0.25f);
        startButton.setClickable(enabled);
    }

    /** Updates the plus label and, when connected, the button's state */
    public final void setPlusLabel(boolean enabled, String label) {
        //updating label
        valuePlusTxt.setText(label);
        // Like setMinusLabel, the button state is applied only while connected.
        if(viewModel.getConnected().getValue())
            setPlusButtonState(enabled);
    }

    /** Updates the plus button's state (enabled/disabled) */
    public final void setPlusButtonState(boolean enabled) {
        //updating label
        valuePlusTxt.setAlpha(enabled ? 1.0f :0.25f);
        //updating button
        plusButton.setAlpha(enabled ? 1.0f :0.25f);
        plusButton.setClickable(enabled);
    }

    /** Updates the ptt button's state (enabled/disabled) */
    public final void setPttButtonsState(boolean enabled) {
        //updating ptt button
        pttButton.setAlpha(enabled ? 1.0f : 0.25f);
        // The duplex switch is enabled and disabled together with PTT.
        pttButton.setClickable(enabled);

        //updating duplex button
        duplexSwitchButton.setAlpha(enabled ? 1.0f : 0.25f);
        duplexSwitchButton.setClickable(enabled);
    }

    /**
     * Kit 0 shows "..." and any other value shows its number. Nothing happens when the kit label
     * is absent from the current body.
     */
    public final void setGeneralKitValue(int kit) {
        TextView kitValueTxt = (TextView) findViewById(R.id.appi_com_dash_general_kit_value_txt);
        if(kitValueTxt != null)
            kitValueTxt.setText(kit == 0 ? "..." : String.format(Locale.getDefault(), "%d", kit));
    }

    /**
     * Builds a two-digit channel number followed by a suffix: eco or LR for channels up to
     * ecoChannelMax, depending on the eco flag, and SR above it. Everything from index 2 on is
     * italic, subscript and half size. Example: with ecoChannelMax 4, channel 3 with eco off gives
     * 03 plus the LR text, and channel 12 gives 12 plus the SR text. A null channel raises an
     * AssertionError.
     */
    public final SpannableString formatChannelLabel(Integer data, boolean eco) {
        if(data == null) {
            throw new AssertionError("channelValue == null");
        }
        String rawValue = String.format("%02d", data);
        String value = data < ecoChannelMax + 1 ?
            rawValue + getResources().getString(eco ?
            R.string.channel_eco :
            R.string.channel_lr) : rawValue + getResources().getString(R.string.channel_sr);

        SpannableString formattedValue = new SpannableString(value);
        formattedValue.setSpan(new StyleSpan(Typeface.ITALIC), 2, value.length(), 0);
        formattedValue.setSpan(new SubscriptSpan(), 2, value.length(), 0);
        formattedValue.setSpan(new RelativeSizeSpan(0.5f), 2, value.length(), 0);

        return formattedValue;
    }

    public final void inflateScreen(int layoutBodyScreenResId) {
        // The previous body is removed first, so only one screen is ever present, and the new one
        // is attached with the parent's layout params.
        dynamicScreenLayout.removeAllViews();
        View rootView = getLayoutInflater()
                .inflate(layoutBodyScreenResId,
                        dynamicScreenLayout,
                        false);
        dynamicScreenLayout.addView(rootView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on both gaining and losing focus, so each focus change flips the fast menu. The
        // first call comes after layout, when the container's height is known.
        super.onWindowFocusChanged(hasFocus);
        toggleFastMenu();
    }

    public final void toggleFastMenu() {
        // With fastMenuExpanded false, the menu moves down by 87% of its height and the arrows
        // turn to 180; otherwise both return to 0. The flag flips afterwards. Example: a 400 px
        // container moves down 348 px, leaving 52 px in view.
        int fragmentHeight = fastMenuContainer.getHeight();
        fastMenuContainer.animate().translationY(fastMenuExpanded ? 0 : fragmentHeight * 0.87f);
        if(fastMenuFragment != null) {
            int rotationToUse = fastMenuExpanded ? 0 : 180;
            fastMenuFragment.fastMenuArrowOne.animate().rotation(rotationToUse);
            fastMenuFragment.fastMenuArrowTwo.animate().rotation(rotationToUse);
        }
        fastMenuExpanded = !fastMenuExpanded;
    }

    @Override
    public void onFastMenuClicked() {
        // The fragment's menu button flips the menu the same way a focus change does.
        toggleFastMenu();
    }
}
