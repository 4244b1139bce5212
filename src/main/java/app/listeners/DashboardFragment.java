/*
 * Drives the fast-menu panel of the dashboard. It inflates one of two layouts according to a
 * sidetone argument, keeps each option's views and forwards clicks to the hosting activity through
 * OnFastMenuListener. Calls must follow the lifecycle: onAttach sets the listener, onCreate reads
 * the argument and onCreateView binds the views, which the other methods use without null checks.
 * setMenuEnabled shows or disables all options together, while setActiveOption leaves only the
 * option matching a VoxMode usable and gives it a cancel title. onClick acts only on views still
 * clickable, so these two methods decide what a tap can do.
 */
package app.listeners;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.settings.viewmodel.SettingsViewModel.VoxMode;
import com.elrivio.appi.appismart.R;

/**
 * Fast menu panel of the dashboard
 */
public class DashboardFragment extends Fragment implements View.OnClickListener {

    //--- listener ------------------------------------------------------------

    public interface OnFastMenuListener {
        /**
         * Every option callback receives the clicked option layout, and onClick calls it only
         * while that layout is clickable.
         */
        void onAutoAcceptClicked(View v);

        void onPrivatePublicClicked(View v);

        void onSelectChannelClicked(View v);

        void onSidetoneClicked(View v);

        void onVoxClicked(View v);

        void onEcoLrClicked(View v);

        void onPtiClicked(View v);

        void onBeepClicked(View v);

        /**
         * Fired by the fast-menu title text, without a view; neither setMenuEnabled nor
         * setActiveOption touches that text's clickability, so this stays reachable while the
         * options are disabled.
         */
        void onFastMenuClicked();
    }

    //--- attributes ------------------------------------------------------------

    public OnFastMenuListener fastMenuListener;
    /**
     * The sidetone fields stay null unless haveSidetone is true, because only that layout
     * contains the sidetone views.
     */
    public ConstraintLayout autoAcceptButton, channelButton, privatePublicButton, voxButton, ecoButton, ptiButton,sidetoneButton, beepButton;
    /**
     * Each option has a status text for its current value and a title text; setActiveOption swaps
     * the title for the cancel string and setMenuEnabled(true) puts the option's own title back.
     */
    public TextView autoAcceptStatusText, channelStatusText, privatePublicStatusText, voxStatusText,
            ecoStatusText, ptiStatusText, sidetoneLevelText, fastMenuText, beepStatusText,
            autoAcceptTitleText, channelTitleText, privatePublicTitleText, voxTitleText, ecoTitleText, ptiTitleText,
            sidetoneTitleText, beepTitleText;
    /**
     * Arrow images beside the fast-menu title, looked up in onCreateView.
     */
    public ImageView fastMenuArrowOne, fastMenuArrowTwo;
    /**
     * Read in onCreate from the boolean argument "app_version_code", false when absent; it picks
     * the 3_4_6 layout, the one with sidetone views, over the 3_4_5 layout, and gates every
     * sidetone access.
     */
    public boolean haveSidetone;
    /** true from the end of onCreateView until onDestroyView */
    public boolean viewCreated;


    //--- lifecycle ----------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast fails unless the activity implements OnFastMenuListener. onClick
            // never null-checks the listener, so it must be set here before any click.
            fastMenuListener = (OnFastMenuListener) getActivity();
        } catch (ClassCastException e) {
            // Wrapping keeps the original message and makes attaching to a host without the
            // interface fail at once instead of on the first click.
            throw new ClassCastException(e.toString()
                    + " must implement OnButtonClickedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments
        if (getArguments() != null) {
            // With no arguments bundle haveSidetone stays false; the value must be settled here,
            // before onCreateView inflates the layout.
            haveSidetone = getArguments().getBoolean("app_version_code", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout chosen here decides which ids exist; the non-sidetone ids below are looked up
        // whichever layout is used, so both must contain them or these fields end up null.
        View root = inflater.inflate(haveSidetone ? R.layout.fragment_fast_menu_v_3_4_6 : R.layout.fragment_fast_menu_v_3_4_5, container, false);
        autoAcceptStatusText = root.findViewById(R.id.appi_com_dash_auto_accept_status_txt);
        autoAcceptTitleText = root.findViewById(R.id.appi_com_dash_auto_accept_title_txt);
        channelStatusText = root.findViewById(R.id.appi_com_dash_channel_status_txt);
        channelTitleText = root.findViewById(R.id.appi_com_dash_channel_title_txt);
        privatePublicStatusText = root.findViewById(R.id.appi_com_dash_private_public_status_txt);
        privatePublicTitleText = root.findViewById(R.id.appi_com_dash_private_public_title_txt);
        voxStatusText = root.findViewById(R.id.appi_com_vox_status_txt);
        voxTitleText = root.findViewById(R.id.appi_com_dash_vox_title_txt);
        ecoStatusText = root.findViewById(R.id.appi_com_dash_eco_lr_status_txt);
        ecoTitleText = root.findViewById(R.id.appi_com_dash_eco_lr_title_txt);
        beepStatusText = root.findViewById(R.id.appi_com_beep_status_txt);
        beepTitleText = root.findViewById(R.id.appi_com_dash_beep_title_txt);
        ptiStatusText = root.findViewById(R.id.appi_com_pti_status_txt);
        ptiTitleText = root.findViewById(R.id.appi_com_dash_pti_title_txt);
        fastMenuText = root.findViewById(R.id.appi_com_dash_fast_menu_txt);
        fastMenuArrowOne = root.findViewById(R.id.appi_com_dash_fast_menu_arrow_1_img);
        fastMenuArrowTwo = root.findViewById(R.id.appi_com_dash_fast_menu_arrow_2_img);
        autoAcceptButton = root.findViewById(R.id.appi_com_dash_auto_accept_btn_lyt);
        channelButton = root.findViewById(R.id.appi_com_dash_channel_btn_lyt);
        privatePublicButton = root.findViewById(R.id.appi_com_dash_private_public_btn_lyt);
        voxButton = root.findViewById(R.id.appi_com_vox_btn_lyt);
        ecoButton = root.findViewById(R.id.appi_com_dash_eco_lr_btn_lyt);
        beepButton = root.findViewById(R.id.appi_com_dash_beep_btn_lyt);
        ptiButton = root.findViewById(R.id.appi_com_dash_pti_btn_lyt);
        // Sidetone views are looked up only in the layout that has them, and only then is the
        // sidetone click wired, so onSidetoneClicked cannot fire otherwise.
        if (haveSidetone) {
            sidetoneLevelText = root.findViewById(R.id.appi_com_dash_sidetone_lvl_txt);
            sidetoneTitleText = root.findViewById(R.id.appi_com_dash_sidetone_title_txt);
            sidetoneButton = root.findViewById(R.id.appi_com_dash_sidetone_btn_lyt);
            sidetoneButton.setOnClickListener(this);
        }
        // The fragment is the single click listener for every option and for the title text, and
        // onClick tells them apart by id. setOnClickListener also makes each view clickable, which
        // is the state onClick checks.
        beepButton.setOnClickListener(this);
        autoAcceptButton.setOnClickListener(this);
        channelButton.setOnClickListener(this);
        privatePublicButton.setOnClickListener(this);
        voxButton.setOnClickListener(this);
        ecoButton.setOnClickListener(this);
        ptiButton.setOnClickListener(this);
        fastMenuText.setOnClickListener(this);
        // Set only after every field is bound, so a true value means the view references are
        // usable.
        viewCreated = true;
        return root;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super.onDestroyView so code checking the flag treats the views as gone;
        // the fields themselves still hold the old views and are not reset.
        viewCreated = false;
        super.onDestroyView();
    }

    /**
     * Applies one pattern to each option. Status and title become VISIBLE or INVISIBLE, which
     * keeps their space, and the title is restored when enabling. The background switches between
     * the normal and the disabled drawable, and clickability follows the flag. The first four
     * options use the left drawables and the last four the right ones. The sidetone block runs
     * only when haveSidetone is set.
     */
    public void setMenuEnabled(boolean enabled) {

        //--- Auto accept option ---------------------------------------------
        autoAcceptStatusText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        autoAcceptTitleText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        // The title is rewritten only when enabling; disabling just hides it, so a cancel title
        // left by setActiveOption stays, hidden, until the next setMenuEnabled(true).
        if (enabled) {
            autoAcceptTitleText.setText(R.string.fast_menu_auto_accept_call);
        }

        autoAcceptButton.setBackground(getResources().getDrawable(R.drawable.back_btn_menu_left));
        autoAcceptButton.setBackground(enabled ? getResources().getDrawable(R.drawable.back_btn_menu_left) : getResources().getDrawable(R.drawable.back_btn_menu_left_disabled));
        // Clearing clickability is what stops this option, because onClick dispatches only for
        // clickable views.
        autoAcceptButton.setClickable(enabled);
        // ----------------------------------------------------------------

        //--- Private public option ---------------------------------------------
        privatePublicStatusText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        privatePublicTitleText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        // Same restore step as auto accept: enabling after setActiveOption(PRIVATEPUBLIC) replaces
        // the cancel title with the private/public title.
        if (enabled) {
            privatePublicTitleText.setText(R.string.fast_menu_private_public);
        }
        privatePublicButton.setBackground(enabled ? getResources().getDrawable(R.drawable.back_btn_menu_left) : getResources().getDrawable(R.drawable.back_btn_menu_left_disabled));
        // Private/public, channel and sidetone share the left background pair with auto accept.
        privatePublicButton.setClickable(enabled);
        // ----------------------------------------------------------------

        //--- Select channel option ---------------------------------------------
        channelStatusText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        channelTitleText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        if (enabled) {
            channelTitleText.setText(R.string.fast_menu_select_channel);
        }
        // Channel is the last left-hand option in the layout without sidetone.
        channelButton.setBackground(enabled ? getResources().getDrawable(R.drawable.back_btn_menu_left) : getResources().getDrawable(R.drawable.back_btn_menu_left_disabled));
        channelButton.setClickable(enabled);
        // ----------------------------------------------------------------

        if (haveSidetone) {
            //--- Sidetone option ---------------------------------------------
            sidetoneLevelText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            // This block is guarded by haveSidetone because the sidetone views are null in the
            // older layout.
            sidetoneTitleText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            if (enabled) {
                sidetoneTitleText.setText(R.string.fast_menu_sidetone);
            }
            sidetoneButton.setBackground(enabled ? getResources().getDrawable(R.drawable.back_btn_menu_left) : getResources().getDrawable(R.drawable.back_btn_menu_left_disabled));
            sidetoneButton.setClickable(enabled);
            // ----------------------------------------------------------------
        }

        //--- Pti option ---------------------------------------------
        ptiStatusText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        ptiTitleText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        if (enabled){
            ptiTitleText.setText(R.string.fast_menu_pti);
        }
        // Pti opens the right-hand group, whose options use back_btn_menu_right and its disabled
        // variant.
        ptiButton.setBackground(enabled ? getResources().getDrawable(R.drawable.back_btn_menu_right) : getResources().getDrawable(R.drawable.back_btn_menu_right_disabled));
        ptiButton.setClickable(enabled);
        // ----------------------------------------------------------------

        //--- Vox option ---------------------------------------------
        voxStatusText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        voxTitleText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        if (enabled){
            voxTitleText.setText(R.string.fast_menu_vox);
        }
        voxButton.setBackground(enabled ? getResources().getDrawable(R.drawable.back_btn_menu_right) : getResources().getDrawable(R.drawable.back_btn_menu_right_disabled));
        // With enabled false the vox layout is unclickable, so a tap on it is only logged by
        // onClick.
        voxButton.setClickable(enabled);
        // ----------------------------------------------------------------

        //--- Eco lr option ---------------------------------------------
        ecoStatusText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        ecoTitleText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        if (enabled){
            ecoTitleText.setText(R.string.fast_menu_eco);
        }
        // Eco follows the same right-hand pair as pti and vox.
        ecoButton.setBackground(enabled ? getResources().getDrawable(R.drawable.back_btn_menu_right) : getResources().getDrawable(R.drawable.back_btn_menu_right_disabled));
        ecoButton.setClickable(enabled);
        // ----------------------------------------------------------------

        //--- Beep option ---------------------------------------------
        beepStatusText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        beepTitleText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        if (enabled) {
            beepTitleText.setText(R.string.fast_menu_beep);
        }
        beepButton.setBackground(enabled ? getResources().getDrawable(R.drawable.back_btn_menu_right) : getResources().getDrawable(R.drawable.back_btn_menu_right_disabled));
        // After this last option every button reflects the flag; the fast-menu title text keeps
        // its own clickability.
        beepButton.setClickable(enabled);
        // ----------------------------------------------------------------

    }

    // Only the active option stays visible and clickable, its title becomes "cancel"
    public void setActiveOption(VoxMode mode){

        //--- Auto accept option ---------------------------------------------
        autoAcceptStatusText.setVisibility(mode == VoxMode.AUTOACCEPTCALL ? View.VISIBLE : View.INVISIBLE);
        // Each option compares mode with its own VoxMode constant, so at most one option stays
        // visible, keeps its normal background and remains clickable. A null mode, or one that
        // matches no option here, hides and disables all of them. SIDETONE does the same in the
        // layout without sidetone views.
        autoAcceptTitleText.setVisibility(mode == VoxMode.AUTOACCEPTCALL ? View.VISIBLE : View.INVISIBLE);
        if (mode == VoxMode.AUTOACCEPTCALL) {
            // The active option's title reads cancel, and a tap on it still goes to the same
            // listener callback.
            autoAcceptTitleText.setText(R.string.cancel);
        }
        autoAcceptButton.setBackground(mode == VoxMode.AUTOACCEPTCALL ? getResources().getDrawable(R.drawable.back_btn_menu_left) : getResources().getDrawable(R.drawable.back_btn_menu_left_disabled));
        // Example: for mode VOX this is false, so auto accept ignores taps until
        // setMenuEnabled(true) or another setActiveOption call.
        autoAcceptButton.setClickable(mode == VoxMode.AUTOACCEPTCALL);
        // ----------------------------------------------------------------

        //--- Private public option ---------------------------------------------
        privatePublicStatusText.setVisibility(mode == VoxMode.PRIVATEPUBLIC ? View.VISIBLE : View.INVISIBLE);
        privatePublicTitleText.setVisibility(mode == VoxMode.PRIVATEPUBLIC ? View.VISIBLE : View.INVISIBLE);
        if (mode == VoxMode.PRIVATEPUBLIC) {
            privatePublicTitleText.setText(R.string.cancel);
        }
        privatePublicButton.setBackground(mode == VoxMode.PRIVATEPUBLIC ? getResources().getDrawable(R.drawable.back_btn_menu_left) : getResources().getDrawable(R.drawable.back_btn_menu_left_disabled));
        privatePublicButton.setClickable(mode == VoxMode.PRIVATEPUBLIC);
        // ----------------------------------------------------------------

        //--- Select channel option ---------------------------------------------
        channelStatusText.setVisibility(mode == VoxMode.SELECTCHANNEL ? View.VISIBLE : View.INVISIBLE);
        channelTitleText.setVisibility(mode == VoxMode.SELECTCHANNEL ? View.VISIBLE : View.INVISIBLE);
        // For mode SELECTCHANNEL only this block shows and retitles its views.
        if (mode == VoxMode.SELECTCHANNEL) {
            channelTitleText.setText(R.string.cancel);
        }
        channelButton.setBackground(mode == VoxMode.SELECTCHANNEL ? getResources().getDrawable(R.drawable.back_btn_menu_left) : getResources().getDrawable(R.drawable.back_btn_menu_left_disabled));
        channelButton.setClickable(mode == VoxMode.SELECTCHANNEL);
        // ----------------------------------------------------------------

        if (haveSidetone) {
            //--- Sidetone option ---------------------------------------------
            sidetoneLevelText.setVisibility(mode == VoxMode.SIDETONE ? View.VISIBLE : View.INVISIBLE);
            // Inside the haveSidetone guard, so SIDETONE is shown only in the layout that has
            // it.
            sidetoneTitleText.setVisibility(mode == VoxMode.SIDETONE ? View.VISIBLE : View.INVISIBLE);
            if (mode == VoxMode.SIDETONE){
                sidetoneTitleText.setText(R.string.cancel);
            }
            sidetoneButton.setBackground(mode == VoxMode.SIDETONE ? getResources().getDrawable(R.drawable.back_btn_menu_left) : getResources().getDrawable(R.drawable.back_btn_menu_left_disabled));
            sidetoneButton.setClickable(mode == VoxMode.SIDETONE);
            // ----------------------------------------------------------------
        }

        //--- Pti option ---------------------------------------------
        ptiStatusText.setVisibility(mode == VoxMode.PTI ? View.VISIBLE : View.INVISIBLE);
        ptiTitleText.setVisibility(mode == VoxMode.PTI ? View.VISIBLE : View.INVISIBLE);
        if (mode == VoxMode.PTI){
            ptiTitleText.setText(R.string.cancel);
        }
        // Right-hand options keep the right drawables here too, so the active one looks as it does
        // in the enabled menu.
        ptiButton.setBackground(mode == VoxMode.PTI ? getResources().getDrawable(R.drawable.back_btn_menu_right) : getResources().getDrawable(R.drawable.back_btn_menu_right_disabled));
        ptiButton.setClickable(mode == VoxMode.PTI);
        // ----------------------------------------------------------------

        //--- Vox option ---------------------------------------------
        voxStatusText.setVisibility(mode == VoxMode.VOX ? View.VISIBLE : View.INVISIBLE);
        voxTitleText.setVisibility(mode == VoxMode.VOX ? View.VISIBLE : View.INVISIBLE);
        if (mode == VoxMode.VOX){
            voxTitleText.setText(R.string.cancel);
        }
        // For mode VOX this is the one right-hand button with its normal background.
        voxButton.setBackground(mode == VoxMode.VOX ? getResources().getDrawable(R.drawable.back_btn_menu_right) : getResources().getDrawable(R.drawable.back_btn_menu_right_disabled));
        voxButton.setClickable(mode == VoxMode.VOX);
        // ----------------------------------------------------------------

        //--- Eco option ---------------------------------------------
        ecoStatusText.setVisibility(mode == VoxMode.ECO ? View.VISIBLE : View.INVISIBLE);
        ecoTitleText.setVisibility(mode == VoxMode.ECO ? View.VISIBLE : View.INVISIBLE);
        if (mode == VoxMode.ECO){
            ecoTitleText.setText(R.string.cancel);
        }
        // For mode ECO, eco is the only right-hand option left clickable.
        ecoButton.setBackground(mode == VoxMode.ECO ? getResources().getDrawable(R.drawable.back_btn_menu_right) : getResources().getDrawable(R.drawable.back_btn_menu_right_disabled));
        ecoButton.setClickable(mode == VoxMode.ECO);
        // ----------------------------------------------------------------

        //--- Beep option ---------------------------------------------
        beepStatusText.setVisibility(mode == VoxMode.BEEP ? View.VISIBLE : View.INVISIBLE);
        beepTitleText.setVisibility(mode == VoxMode.BEEP ? View.VISIBLE : View.INVISIBLE);
        if (mode == VoxMode.BEEP) {
            beepTitleText.setText(R.string.cancel);
        }
        // Beep is the last option; after it only the option matching mode is active, and the title
        // text's click still works.
        beepButton.setBackground(mode == VoxMode.BEEP ? getResources().getDrawable(R.drawable.back_btn_menu_right) : getResources().getDrawable(R.drawable.back_btn_menu_right_disabled));
        beepButton.setClickable(mode == VoxMode.BEEP);
        // ----------------------------------------------------------------

    }

    @Override
    public void onClick(View v) {
        // The id and clickability of every click are logged before filtering.
        Log.i("FastMenuFragment", "onClick - " + v.getId());
        Log.i("FastMenuFragment", "onClick - v.isClickable() ? " + v.isClickable());
        // The clickable check drops taps on options disabled by setMenuEnabled(false) or not
        // active under setActiveOption; those only reach the log.
        if (v.isClickable()) {
            // Ids are tested in order and each matches one callback. fastMenuText calls
            // onFastMenuClicked without its view, and the sidetone id can only arrive when
            // haveSidetone wired that button.
            if (v.getId() == R.id.appi_com_dash_beep_btn_lyt)           fastMenuListener.onBeepClicked(v);
            else if (v.getId() == R.id.appi_com_dash_auto_accept_btn_lyt)fastMenuListener.onAutoAcceptClicked(v);
            else if (v.getId() == R.id.appi_com_dash_private_public_btn_lyt)fastMenuListener.onPrivatePublicClicked(v);
            else if (v.getId() == R.id.appi_com_dash_channel_btn_lyt)    fastMenuListener.onSelectChannelClicked(v);
            else if (v.getId() == R.id.appi_com_vox_btn_lyt)             fastMenuListener.onVoxClicked(v);
            else if (v.getId() == R.id.appi_com_dash_eco_lr_btn_lyt)     fastMenuListener.onEcoLrClicked(v);
            else if (v.getId() == R.id.appi_com_dash_pti_btn_lyt)        fastMenuListener.onPtiClicked(v);
            else if (v.getId() == R.id.appi_com_dash_sidetone_btn_lyt)   fastMenuListener.onSidetoneClicked(v);
            else if (v.getId() == R.id.appi_com_dash_fast_menu_txt)      fastMenuListener.onFastMenuClicked();
        }
        else Log.i("FastMenuFragment", "onClick - not clickable !");
    }
}
