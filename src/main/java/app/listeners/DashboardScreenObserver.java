/*
 * Rebuilds the dashboard's central screen each time the observed VoxMode changes, choosing the
 * case by the mode's ordinal. Each handled case sets the minus, plus and start choice labels,
 * shows the choices, inflates one screen layout and then fills views found with findViewById,
 * skipping any lookup that returns null. Values come from the view model, and on the general
 * screen also from the activity's appiInfo. Several cases copy the current value into activity
 * fields, and most end by marking the mode as the fast menu fragment's active option. Ordinals
 * above 8 change nothing.
 */
package app.listeners;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.elrivio.appi.appismart.AlvaNiaDashboardActivity;
import com.elrivio.appi.appismart.R;

import java.util.Locale;

import app.settings.viewmodel.SettingsViewModel;
import app.activation.ApcCommands;
import app.activation.DemoConfig;

public final class DashboardScreenObserver implements Observer {
    public final AlvaNiaDashboardActivity activity;

    @Override
    public final void onChanged(Object object) {
        SettingsViewModel.VoxMode mode = (SettingsViewModel.VoxMode) object;
        // Reordering or inserting VoxMode constants shifts their ordinals and so changes which
        // screen each mode receives.
        int ordinal = mode.ordinal();
        DashboardFragment fragment;
        // Cases that break go on to setActiveOption after the switch. They break only when fragment
        // is non-null, so that call never receives null. Cases that return skip it.
        switch (ordinal) {
            // Ordinal 0 is the general screen: the volume minus and plus labels are both flagged
            // by the connected value, and the start label is cleared.
            case 0:
                {
                    // Both volume labels take the connected value as their flag, so they are
                    // flagged only while that value is true.
                    activity.setMinusLabel(activity.viewModel.getConnected().getValue(), activity.getString(R.string.choice_volume_minus));
                    activity.setPlusLabel(activity.viewModel.getConnected().getValue(), activity.getResources().getString(R.string.choice_volume_plus));
                    activity.setStartLabel(false, "");
                    activity.showChoices(true);
                    activity.inflateScreen(R.layout.content_appi_com_dashboard_general_screen);
                    DashboardFragment generalFragment = activity.fastMenuFragment;
                    // The general screen enables the menu instead of the shared setActiveOption
                    // call.
                    if (generalFragment != null) {
                        generalFragment.setMenuEnabled(true);
                    }
                    // The mode text view is looked up in the layout just inflated. A null result
                    // skips only the text, not the kit or level updates below.
                    TextView view = activity.findViewById(R.id.appi_com_dash_general_mode_value_txt);
                    if (view != null) {
                        int textId;
                        // appiInfo.mode must be non-null. Any value other than T, L or M
                        // leaves the previous text in place.
                        if (activity.appiInfo.mode.equals("T")) {
                            textId = R.string.status_mode_talk;
                            view.setText(textId);
                        } else if (activity.appiInfo.mode.equals("L")) {
                            textId = R.string.status_mode_listen;
                            view.setText(textId);
                        } else if (activity.appiInfo.mode.equals("M")) {
                            textId = R.string.status_mode_multi;
                            view.setText(textId);
                        }
                    }
                    // The kit value is written even when the mode text view was not found.
                    activity.setGeneralKitValue(activity.appiInfo.kit);
                    int sidetone;
                    // hasDeviceStatus is used only once. When it is true, the values held in
                    // appiInfo go into the view model and the flag is cleared, so the next visit
                    // to this screen takes the other path and calls each setter with the value the
                    // view model already holds.
                    if (activity.hasDeviceStatus) {
                        activity.hasDeviceStatus = false;
                        activity.viewModel.setVoxLevel(activity.appiInfo.voxLevel);
                        activity.viewModel.setVolumeLevel(activity.appiInfo.volume);
                        activity.viewModel.setChannel(activity.appiInfo.channel);
                        // ptiStatus is an int, and any value above 0 counts as enabled: for
                        // example, 2 gives true and 0 gives false.
                        activity.viewModel.setPtiEnabled(activity.appiInfo.ptiStatus > 0);
                        sidetone = activity.appiInfo.sidetone;
                    } else {
                        activity.viewModel.setVoxLevel(activity.viewModel.getVoxLevel().getValue());
                        activity.viewModel.setVolumeLevel(activity.viewModel.getVolumeLevel().getValue());
                        activity.viewModel.setChannel(activity.viewModel.getChannel().getValue());
                        activity.viewModel.setPtiEnabled(activity.viewModel.getPtiEnabled().getValue());
                        // The sidetone value is unboxed into an int, so the sidetone LiveData must
                        // hold a value on this path.
                        sidetone = activity.viewModel.getSidetone().getValue();
                    }
                    // Sidetone is set last on both paths, and the case returns without reaching
                    // setActiveOption.
                    activity.viewModel.setSidetone(sidetone);
                    return;
                }
            // Ordinal 1 is the auto-accept question. The minus (off) label is flagged by the
            // current value and the plus (on) label by its negation, so only the choice that
            // differs from the current setting is flagged: for example, auto-accept true flags
            // only off.
            case 1:
                {
                    activity.setMinusLabel(activity.viewModel.getAutoAccept().getValue(), activity.getString(R.string.choice_off));
                    activity.setPlusLabel(!activity.viewModel.getAutoAccept().getValue(), activity.getResources().getString(R.string.choice_on));
                    activity.setStartLabel(false, "");
                    activity.showChoices(true);
                    activity.inflateScreen(R.layout.content_appi_com_dashboard_question_screen);
                    // Cases 1, 4, 6, 7 and 8 share this question layout and differ only in the
                    // question text and the label flags.
                    TextView view = activity.findViewById(R.id.appi_com_dash_screen_question_menu_txt);
                    if (view != null) {
                        view.setText(R.string.menu_auto_accept_call);
                    }
                    fragment = activity.fastMenuFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            // Ordinal 2 is channel selection: minus, plus and start are all flagged by the
            // connected value.
            case 2:
                {
                    activity.setMinusLabel(activity.viewModel.getConnected().getValue(), activity.getString(R.string.choice_minus));
                    activity.setPlusLabel(activity.viewModel.getConnected().getValue(), activity.getResources().getString(R.string.choice_plus));
                    activity.setStartLabel(activity.viewModel.getConnected().getValue(), activity.getResources().getString(R.string.choice_start));
                    activity.showChoices(true);
                    activity.inflateScreen(R.layout.content_appi_com_dashboard_select_channel_screen);
                    TextView view = activity.findViewById(R.id.appi_com_dash_screen_channel_selecting_txt);
                    // The chained assignment stores the view model's channel both in the
                    // activity's selectedChannel and in the local, and the label is built from it
                    // and the eco flag.
                    int channel = activity.selectedChannel = activity.viewModel.getChannel().getValue();
                    if (view != null) {
                        view.setText(activity.formatChannelLabel(channel, activity.viewModel.getEcoEnabled().getValue()));
                    }
                    fragment = activity.fastMenuFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            // Ordinal 3 is sidetone: minus is flagged only above 0 and plus only below 9, so 0
            // flags only plus, 9 flags only minus, and 4 flags both.
            case 3:
                {
                    // The value is unboxed into an int, so the sidetone LiveData must hold a value
                    // here.
                    int sidetone = activity.viewModel.getSidetone().getValue();
                    activity.setMinusLabel(sidetone > 0, activity.getString(R.string.choice_minus));
                    activity.setPlusLabel(sidetone < 9, activity.getResources().getString(R.string.choice_plus));
                    activity.setStartLabel(activity.viewModel.getConnected().getValue(), activity.getResources().getString(R.string.choice_confirm));
                    activity.showChoices(true);
                    activity.inflateScreen(R.layout.content_appi_com_dashboard_select_sidetone_screen);
                    // Both sidetone fields on the activity start equal to the current value.
                    activity.sidetoneValue = sidetone;
                    activity.sidetoneSavedValue = sidetone;
                    TextView view = activity.findViewById(R.id.appi_com_dash_sidetone_value_txt);
                    if (view != null) {
                        // Shows the value just stored in sidetoneValue, formatted as a plain
                        // decimal in the default locale.
                        view.setText(String.format(Locale.getDefault(), "%d", activity.sidetoneValue));
                    }
                    fragment = activity.fastMenuFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            // Ordinal 4 is the privacy question and uses the same inverted pairing: private is
            // flagged while public mode is on, and public while it is off.
            case 4:
                {
                    activity.setMinusLabel(activity.viewModel.getPublicMode().getValue(), activity.getString(R.string.choice_private));
                    activity.setPlusLabel(!activity.viewModel.getPublicMode().getValue(), activity.getResources().getString(R.string.choice_public));
                    activity.setStartLabel(false, "");
                    activity.showChoices(true);
                    activity.inflateScreen(R.layout.content_appi_com_dashboard_question_screen);
                    TextView view = activity.findViewById(R.id.appi_com_dash_screen_question_menu_txt);
                    if (view != null) {
                        view.setText(R.string.menu_private_public);
                    }
                    fragment = activity.fastMenuFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            // Ordinal 5 is the vox level: minus is flagged above -10 and plus below 10, so -10
            // flags only plus, 10 flags only minus, and 0 flags both. The confirm label follows
            // the connected value.
            case 5:
                {
                    // The level is unboxed into an int, so the vox LiveData must hold a value
                    // here.
                    int voxLevel = activity.viewModel.getVoxLevel().getValue();
                    activity.setMinusLabel(voxLevel > -10, activity.getString(R.string.choice_minus));
                    activity.setPlusLabel(voxLevel < 10, activity.getResources().getString(R.string.choice_plus));
                    activity.setStartLabel(activity.viewModel.getConnected().getValue(), activity.getResources().getString(R.string.choice_confirm));
                    activity.showChoices(true);
                    activity.inflateScreen(R.layout.content_appi_com_dashboard_select_vox_screen);
                    // Both vox fields on the activity start equal to the current level.
                    activity.voxValue = voxLevel;
                    activity.voxSavedValue = voxLevel;
                    TextView view = activity.findViewById(R.id.appi_com_dash_vox_value_txt);
                    if (view != null) {
                        view.setText(String.format(Locale.getDefault(), "%d", activity.voxValue));
                    }
                    ImageView smileyView = activity.findViewById(R.id.appi_com_dash_vox_smiley_img);
                    if (smileyView != null) {
                        // The smiley is hidden but keeps its layout space.
                        smileyView.setVisibility(View.INVISIBLE);
                    }
                    DashboardFragment voxFragment = activity.fastMenuFragment;
                    if (voxFragment != null) {
                        // The vox case calls setActiveOption itself and then returns, so it also
                        // skips the call after the switch.
                        voxFragment.setActiveOption(mode);
                    }
                    // Like the PTT observer, this skips the command in the demo.
                    if (!activity.btAddress.equals(DemoConfig.ADDRESS)) {
                        activity.sendBtCommand(ApcCommands.buildCommand("APC11"));
                    }
                    return;
                }
            // Ordinal 6 is the eco question and uses the same off and on pairing, driven by the
            // eco flag.
            case 6:
                {
                    activity.setMinusLabel(activity.viewModel.getEcoEnabled().getValue(), activity.getString(R.string.choice_off));
                    activity.setPlusLabel(!activity.viewModel.getEcoEnabled().getValue(), activity.getResources().getString(R.string.choice_on));
                    activity.setStartLabel(false, "");
                    activity.showChoices(true);
                    activity.inflateScreen(R.layout.content_appi_com_dashboard_question_screen);
                    TextView view = activity.findViewById(R.id.appi_com_dash_screen_question_menu_txt);
                    if (view != null) {
                        view.setText(R.string.menu_eco);
                    }
                    fragment = activity.fastMenuFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            // Ordinal 7 offers only the beep action: minus and plus are passed false with empty
            // text, and start is always flagged with the beep label.
            case 7:
                {
                    activity.setMinusLabel(false, "");
                    activity.setPlusLabel(false, "");
                    activity.setStartLabel(true, activity.getResources().getString(R.string.choice_beep));
                    activity.showChoices(true);
                    activity.inflateScreen(R.layout.content_appi_com_dashboard_question_screen);
                    TextView view = activity.findViewById(R.id.appi_com_dash_screen_question_menu_txt);
                    if (view != null) {
                        view.setText(R.string.menu_beep);
                    }
                    fragment = activity.fastMenuFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            // Ordinal 8 is the PTI question and uses the same off and on pairing, driven by the
            // PTI flag.
            case 8:
                {
                    activity.setMinusLabel(activity.viewModel.getPtiEnabled().getValue(), activity.getString(R.string.choice_off));
                    activity.setPlusLabel(!activity.viewModel.getPtiEnabled().getValue(), activity.getResources().getString(R.string.choice_on));
                    activity.setStartLabel(false, "");
                    activity.showChoices(true);
                    activity.inflateScreen(R.layout.content_appi_com_dashboard_question_screen);
                    TextView view = activity.findViewById(R.id.appi_com_dash_screen_question_menu_txt);
                    if (view != null) {
                        view.setText(R.string.menu_pti);
                    }
                    fragment = activity.fastMenuFragment;
                    if (fragment != null) {
                        break;
                    }
                    return;
                }
            // Any other ordinal returns before any label, layout or view is touched.
            default:
                return;
        }
        fragment.setActiveOption(mode);
    }

    public DashboardScreenObserver(AlvaNiaDashboardActivity activity) {
        this.activity = activity;
    }
}
