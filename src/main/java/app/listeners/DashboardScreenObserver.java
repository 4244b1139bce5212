package app.listeners;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

import java.util.Locale;

import app.settings.viewmodel.SettingsViewModel;
import app.activation.ApcCommands;

/**
 * Builds the dashboard screen for each vox mode by ordinal: choice buttons, layout and texts. The
 * mode must be non-null.
 */
public final class DashboardScreenObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void onChanged(Object object) {
        AlvaNiaDashboardActivity activity = this.activity;
        SettingsViewModel.VoxMode mode = (SettingsViewModel.VoxMode) object;
        int ordinal = mode.ordinal();
        boolean ptiActive = false;
        DashboardFragment fragment;
        // Cases that break go on to showMode after the switch. They break only when statusFragment
        // is non-null, so that call never receives null. Cases that return skip it.
        switch (ordinal) {
            case 0:
                {
                    // Every LiveData value read in this switch must be non-null, because each one
                    // is unboxed.
                    c.a.b.a.a_2.k(activity, R.string.choice_volume_minus, (Boolean) activity.viewModel.getControlsEnabled().getValue());
                    activity.setRightChoice((Boolean) activity.viewModel.getControlsEnabled().getValue(), activity.getResources().getString(R.string.choice_volume_plus));
                    activity.setCenterChoice(false, "");
                    activity.showChoices(true);
                    activity.showScreen(R.layout.content_appi_com_dashboard_general_screen);
                    DashboardFragment generalFragment = activity.statusFragment;
                    // The general screen uses setGeneralScreen instead of the shared showMode
                    // call.
                    if (generalFragment != null) {
                        generalFragment.setGeneralScreen(true);
                    }
                    TextView view = (TextView) activity.findViewById(R.id.appi_com_dash_general_mode_value_txt);
                    if (view != null) {
                        int textId;
                        // deviceStatus.mode must be non-null. Any value other than T, L or M
                        // leaves the previous text in place.
                        if (activity.deviceStatus.mode.equals("T")) {
                            textId = R.string.status_mode_talk;
                            view.setText(textId);
                        } else if (activity.deviceStatus.mode.equals("L")) {
                            textId = R.string.status_mode_listen;
                            view.setText(textId);
                        } else if (activity.deviceStatus.mode.equals("M")) {
                            textId = R.string.status_mode_multi;
                            view.setText(textId);
                        }
                    }
                    activity.displayStatusInfo(activity.deviceStatus.statusInfo);
                    SettingsViewModel viewModel;
                    int sidetone;
                    // With a device status, its values are copied into the view model. Without
                    // one, each setting is written back with its current value, so the same
                    // setters run on both paths.
                    if (activity.hasDeviceStatus) {
                        activity.viewModel.setVoxLevel(activity.deviceStatus.voxLevel);
                        activity.viewModel.setVolume(activity.deviceStatus.volume);
                        activity.viewModel.setChannel(activity.deviceStatus.channel);
                        // Any positive pti counts as on: 0 gives false, 2 gives true.
                        activity.viewModel.setPti(activity.deviceStatus.pti > 0 ? true : ptiActive);
                        viewModel = activity.viewModel;
                        sidetone = activity.deviceStatus.sidetone;
                    } else {
                        SettingsViewModel voxModel = activity.viewModel;
                        voxModel.setVoxLevel((Integer) voxModel.getVoxLevel().getValue());
                        SettingsViewModel volumeModel = activity.viewModel;
                        volumeModel.setVolume((Integer) volumeModel.getVolume().getValue());
                        SettingsViewModel channelModel = activity.viewModel;
                        channelModel.setChannel((Integer) channelModel.getChannel().getValue());
                        SettingsViewModel ptiModel = activity.viewModel;
                        ptiModel.setPti((Boolean) ptiModel.getPti().getValue());
                        viewModel = activity.viewModel;
                        sidetone = (Integer) viewModel.getSidetone().getValue();
                    }
                    // Sidetone is set last on both paths, and the case returns without reaching
                    // showMode.
                    viewModel.setSidetone(sidetone);
                    return;
                }
            case 1:
                {
                    c.a.b.a.a_2.k(activity, R.string.choice_off, (Boolean) activity.viewModel.getAutoAccept().getValue());
                    // On is offered only while auto-accept is off. Eco and PTI below follow the
                    // same pattern.
                    activity.setRightChoice(!(Boolean) activity.viewModel.getAutoAccept().getValue(), activity.getResources().getString(R.string.choice_on));
                    activity.setCenterChoice(false, "");
                    activity.showChoices(true);
                    activity.showScreen(R.layout.content_appi_com_dashboard_question_screen);
                    TextView view = (TextView) activity.findViewById(R.id.appi_com_dash_screen_question_menu_txt);
                    if (view != null) {
                        view.setText(R.string.menu_auto_accept_call);
                    }
                    fragment = activity.statusFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            case 2:
                {
                    c.a.b.a.a_2.k(activity, R.string.choice_minus, (Boolean) activity.viewModel.getControlsEnabled().getValue());
                    activity.setRightChoice((Boolean) activity.viewModel.getControlsEnabled().getValue(), activity.getResources().getString(R.string.choice_plus));
                    activity.setCenterChoice((Boolean) activity.viewModel.getControlsEnabled().getValue(), activity.getResources().getString(R.string.choice_start));
                    activity.showChoices(true);
                    activity.showScreen(R.layout.content_appi_com_dashboard_select_channel_screen);
                    TextView view = (TextView) activity.findViewById(R.id.appi_com_dash_screen_channel_selecting_txt);
                    // The selected channel starts from the stored channel. The shown text also
                    // depends on eco mode.
                    int channel = activity.selectedChannel = (Integer) activity.viewModel.getChannel().getValue();
                    if (view != null) {
                        view.setText(activity.formatChannel(Integer.valueOf(channel), ((Boolean) activity.viewModel.getEcoMode().getValue()).booleanValue()));
                    }
                    fragment = activity.statusFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            case 3:
                {
                    int sidetone = (Integer) activity.viewModel.getSidetone().getValue();
                    // The flag passed with the minus label is false at 0, and plus is enabled only
                    // below 9. For example, at 9 plus is disabled and the minus flag is true.
                    c.a.b.a.a_2.k(activity, R.string.choice_minus, sidetone > 0);
                    activity.setRightChoice(sidetone < 9, activity.getResources().getString(R.string.choice_plus));
                    activity.setCenterChoice((Boolean) activity.viewModel.getControlsEnabled().getValue(), activity.getResources().getString(R.string.choice_confirm));
                    activity.showChoices(true);
                    activity.showScreen(R.layout.content_appi_com_dashboard_select_sidetone_screen);
                    // Selected and initial values both start at the stored sidetone before any
                    // change.
                    activity.selectedSidetone = sidetone;
                    activity.initialSidetone = sidetone;
                    TextView view = (TextView) activity.findViewById(R.id.appi_com_dash_sidetone_value_txt);
                    if (view != null) {
                        view.setText(String.format(Locale.getDefault(), "%d", Integer.valueOf(activity.selectedSidetone)));
                    }
                    fragment = activity.statusFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            case 4:
                {
                    c.a.b.a.a_2.k(activity, R.string.choice_private, (Boolean) activity.viewModel.getPublicMode().getValue());
                    // Public is offered only while the mode is private.
                    activity.setRightChoice(!(Boolean) activity.viewModel.getPublicMode().getValue(), activity.getResources().getString(R.string.choice_public));
                    activity.setCenterChoice(false, "");
                    activity.showChoices(true);
                    activity.showScreen(R.layout.content_appi_com_dashboard_question_screen);
                    TextView view = (TextView) activity.findViewById(R.id.appi_com_dash_screen_question_menu_txt);
                    if (view != null) {
                        view.setText(R.string.menu_private_public);
                    }
                    fragment = activity.statusFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            case 5:
                {
                    int voxLevel = (Integer) activity.viewModel.getVoxLevel().getValue();
                    // Same bounds pattern for vox, from -10 to 10: at -10 the minus flag is false,
                    // and at 10 plus is disabled.
                    c.a.b.a.a_2.k(activity, R.string.choice_minus, voxLevel > -10);
                    activity.setRightChoice(voxLevel < 10, activity.getResources().getString(R.string.choice_plus));
                    activity.setCenterChoice((Boolean) activity.viewModel.getControlsEnabled().getValue(), activity.getResources().getString(R.string.choice_confirm));
                    activity.showChoices(true);
                    activity.showScreen(R.layout.content_appi_com_dashboard_select_vox_screen);
                    activity.selectedVox = voxLevel;
                    activity.initialVox = voxLevel;
                    TextView view = (TextView) activity.findViewById(R.id.appi_com_dash_vox_value_txt);
                    if (view != null) {
                        view.setText(String.format(Locale.getDefault(), "%d", Integer.valueOf(activity.selectedVox)));
                    }
                    ImageView smileyView = (ImageView) activity.findViewById(R.id.appi_com_dash_vox_smiley_img);
                    if (smileyView != null) {
                        // 4 is View.INVISIBLE, so the smiley is hidden but keeps its layout space.
                        smileyView.setVisibility(4);
                    }
                    DashboardFragment voxFragment = activity.statusFragment;
                    if (voxFragment != null) {
                        // The vox case calls showMode itself and then returns, so it also skips
                        // the call after the switch.
                        voxFragment.showMode(mode);
                    }
                    // Like the PTT observer, this skips the command when connected to the fixed
                    // address.
                    if (!activity.deviceAddress.equals("12:34:56:78:43")) {
                        activity.sendCommand(ApcCommands.buildCommand("APC11"));
                    }
                    return;
                }
            case 6:
                {
                    c.a.b.a.a_2.k(activity, R.string.choice_off, (Boolean) activity.viewModel.getEcoMode().getValue());
                    activity.setRightChoice(!(Boolean) activity.viewModel.getEcoMode().getValue(), activity.getResources().getString(R.string.choice_on));
                    activity.setCenterChoice(false, "");
                    activity.showChoices(true);
                    activity.showScreen(R.layout.content_appi_com_dashboard_question_screen);
                    TextView view = (TextView) activity.findViewById(R.id.appi_com_dash_screen_question_menu_txt);
                    if (view != null) {
                        view.setText(R.string.menu_eco);
                    }
                    fragment = activity.statusFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            case 7:
                {
                    activity.setLeftChoice(false, "");
                    activity.setRightChoice(false, "");
                    // The beep screen offers only the center choice; both side choices are off.
                    activity.setCenterChoice(true, activity.getResources().getString(R.string.choice_beep));
                    activity.showChoices(true);
                    activity.showScreen(R.layout.content_appi_com_dashboard_question_screen);
                    TextView view = (TextView) activity.findViewById(R.id.appi_com_dash_screen_question_menu_txt);
                    if (view != null) {
                        view.setText(R.string.menu_beep);
                    }
                    fragment = activity.statusFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            case 8:
                {
                    c.a.b.a.a_2.k(activity, R.string.choice_off, (Boolean) activity.viewModel.getPti().getValue());
                    activity.setRightChoice(!(Boolean) activity.viewModel.getPti().getValue(), activity.getResources().getString(R.string.choice_on));
                    activity.setCenterChoice(false, "");
                    activity.showChoices(true);
                    activity.showScreen(R.layout.content_appi_com_dashboard_question_screen);
                    TextView view = (TextView) activity.findViewById(R.id.appi_com_dash_screen_question_menu_txt);
                    if (view != null) {
                        view.setText(R.string.menu_pti);
                    }
                    fragment = activity.statusFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            // Ordinals outside 0 to 8 change nothing on screen.
            default:
                return;
        }
        fragment.showMode(mode);
    }

    public DashboardScreenObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
