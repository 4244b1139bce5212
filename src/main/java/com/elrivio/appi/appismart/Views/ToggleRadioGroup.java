package com.elrivio.appi.appismart.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.listeners.CancelDialogListener;
import app.alvania.bt.model.User;

import com.elrivio.appi.appismart.ConfigProtectionActivity;
import com.elrivio.appi.appismart.R;

/**
 * Radio Group w/ correct logic to lift ToogleButtons to a
 * stateful view when selected.
 */
public class ToggleRadioGroup extends LinearLayout implements ToggleButton.OnCheckedChangeListener {
    /**
     * The identifier for the selected radio button.
     * <br>It is -1 if no button is selected.
     */
    public int checkedId = -1;
    /**
     * A flag to prevent infinite recursion when clearing selection.
     */
    public boolean suppressChange = false;

    //event listener
    public OnCheckedIdChangeListener listener;
    /**
     * Registered through super in the constructor. A listener set from outside is held inside this
     * wrapper instead of replacing it.
     */
    public HierarchyChangeWrapper childListener = null;


    public ToggleRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.childListener = new HierarchyChangeWrapper();

        //the overridden setOnHierarchyChangeListener only stores the listener wrapped by childListener,
        //so the wrapper itself is registered through super
        super.setOnHierarchyChangeListener(this.childListener);
    }

    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        this.childListener.wrappedListener = listener;
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // The group tracks buttons by id, so buttons without one get a generated id. A generated
        // id is never View.NO_ID (-1), the "none selected" value of checkedId.
        if (child instanceof ToggleButton) {
            if (child.getId() == View.NO_ID)
                child.setId(View.generateViewId());
            ((ToggleButton)child).setOnCheckedChangeListener(this);
        }
        super.addView(child, params);
    }

    /**
     * Called by a child ToggleButton after its state changed, whether checked or unchecked. The id
     * of the button that changed is stored in either case.
     */
    public void onButtonCheckedChanged(View v, boolean isChecked) {

        // prevent from infinite recursion. the suppressChange flag means that the value of 'checkId' is being programmatically changed, which might throw an infinite recursion.
        if (this.suppressChange)
            return;

        //set suppressChange flag to true, indicating listener has been triggered in a programmatically way instead of user's action.
        this.suppressChange = true;
        //if there's a currently checked radio button's Id, uncheck the other buttons and check the target button.
        if (this.checkedId != -1)
            this.setCheckedButton(v.getId(), true);
        //store suppressChange flag to false and check target radio button
        this.suppressChange = false;

        //finally the listener is advised of the change of checked button
        setCheckedId(v.getId());
    }

    /**
     * The listener must be a ConfigProtectionActivity, otherwise this cast throws
     * ClassCastException.
     */
    private void setCheckedId(int viewIdChecked) {
        this.checkedId = viewIdChecked;
        if (listener != null) {
            ConfigProtectionActivity activity = (ConfigProtectionActivity) listener;
            Log.i("ConfigProtectionAct", "checkedIdChanged: viewIdChecked");
            // In Control role nothing is written to the view model, and initializing stays
            // unchanged.
            if (activity.userLicence == User.LicenceCategory.Control) {
                // in control mode only the "none" protection type may be selected
                if (viewIdChecked != R.id.config_protection_none_type_tgl) {
                    activity.showFeatureUnavailableDialog();
                }
            } else {
                // Only the group with this id writes protectionType. For other groups the call
                // only clears initializing.
                if (getId() == R.id.config_protection_type_tgl_grp) {
                    if (viewIdChecked == R.id.config_protection_none_type_tgl) {
                        activity.protectionViewModel.protectionType.setValue(1);
                    } else if (viewIdChecked == R.id.config_protection_me_type_tgl) {
                        activity.protectionViewModel.protectionType.setValue(2);
                    } else if (viewIdChecked == R.id.config_protection_group_type_tgl) {
                        activity.protectionViewModel.protectionType.setValue(3);
                        // The warning dialog is skipped while the activity is initializing.
                        if (!activity.isInitialized) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.warning_message_protection_group)
                                    .setPositiveButton(R.string.ok, CancelDialogListener.INSTANCE);
                            builder.create().show();
                        }
                    }
                }
                // Cleared after the first call outside Control role, so later group selections
                // show the warning.
                activity.isInitialized = false;
            }
        }
    }
    public static void setCheckedIdOf(ToggleRadioGroup tgl_grp,int id){
        tgl_grp.setCheckedId(id);
    }
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // checkedId is still -1 here unless a checked button was added during inflation. In that
        // case the selection is reapplied and reported again.
        if (this.checkedId != -1) {
            this.suppressChange = true;
            this.setCheckedButton(this.checkedId, true);
            this.suppressChange = false;

            this.setCheckedId(this.checkedId);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        int n = this.getChildCount();
        for (int i = 0; i < n; i++){
            View v = this.getChildAt(i);
            v.setEnabled(enabled);
        }
    }

    /**
     * Callback called when the checked button of this group has changed.
     */
    public interface OnCheckedIdChangeListener {
    }

    /**
     * Register a callback to be invoked when the checked radio button
     * changes in this group.
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnCheckedIdChangeListener(OnCheckedIdChangeListener listener) {
        this.listener = listener;
    }

    public int getCheckedId() {
        return this.checkedId;
    }

    /**
     * <p>Sets the checked state of the button with the given id; when checking it,
     * the other checked buttons of this group are unchecked
     */
    public final void setCheckedButton(int id, boolean enableOnly) {
        // findViewById also searches nested views, while the unchecking loop below only visits
        // direct children.
        View checkedView = this.findViewById(id);

        // setting the desired button as checked
        if (checkedView != null && enableOnly) {

            // watch also if you have another checked button, if it's checked, reset it
            for (int i = 0; i < this.getChildCount(); i++) {
                View currentCheckedView = this.getChildAt(i);
                // The target id is skipped so that it is not unchecked and then checked again.
                if (currentCheckedView != null && currentCheckedView.getId() != id && currentCheckedView instanceof ToggleButton && ((ToggleButton) currentCheckedView).isChecked()) {
                    ((ToggleButton) currentCheckedView).setChecked(false);
                }
            }

        }

        // With enableOnly false, only the target button is unchecked and the others keep their
        // state.
        if (checkedView != null && checkedView instanceof ToggleButton) {
            ((ToggleButton)checkedView).setChecked(enableOnly);
        }

    }


    /**
     * This internal class is used to listen to hierarchy changes of this RadioGroup's children
     * and deliver notifications to this class
     */
    public class HierarchyChangeWrapper implements OnHierarchyChangeListener {
        public OnHierarchyChangeListener wrappedListener = null;

        @Override
        public void onChildViewAdded(View parent, View child) {
            //only a checked ToggleButton added to a ToggleRadioGroup is handled here
            if (parent instanceof ToggleRadioGroup && child instanceof ToggleButton && ((ToggleButton)child).isChecked()) {
                //set suppressChange flag to true, indicating listener has been triggered in a programmatically way instead of user's action.
                suppressChange = true;
                //if there's a currently checked radio button's Id, uncheck it
                if (checkedId != -1)
                    setCheckedButton(checkedId, false);
                //store suppressChange flag to false and store the added button as the checked one
                suppressChange = false;
                setCheckedIdOf(ToggleRadioGroup.this,child.getId());
            }
            //Proceeds to wrapped onchildviewchanged listener if any
            if (wrappedListener != null) {
                wrappedListener.onChildViewAdded(parent, child);
            }
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
            //clear listener when this ToggleButton is removed from parent
            if (parent instanceof ToggleRadioGroup && child instanceof ToggleButton)
                ((ToggleButton)child).setOnCheckedChangeListener(null);
            //Proceeds to wrapped onChildViewRemoved listener if any
            if (wrappedListener != null) {
                wrappedListener.onChildViewRemoved(parent, child);
            }
        }
    }
}
