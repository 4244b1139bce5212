package com.elrivio.appi.appismart.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.listeners.StyleableAttrs;

import com.elrivio.appi.appismart.ConfigProtectionActivity;
import com.elrivio.appi.appismart.R;

/**
 * Creates a button for toggling a boolean option.
 * <p>
 *     This button can set a drawable image and a text.
 * </p>
 */
public class CheckableToggleButton extends ConstraintLayout implements Checkable, View.OnClickListener {
    /**
     * Boolean that is set to true when the view is checked and false otherwise
     */
    public boolean checked = false;
    /**
     * Text view for displaying the label of this button.
     */
    public TextView label;
    /**
     * Image view for showing the button's icon.
     */
    public ImageView icon;
    /**
     * Mirrors the checked state through its selected state.
     */
    public ImageView indicator;
    public ImageView helpButton;
    public OnCheckedChangeListener checkedChangeListener;
    public OnClickHelpListener helpClickListener;
    /**
     * If set to true the help button of this view will be shown
     * and will created a listener to it.
     * <br>Otherwise, this view will not have the help button
     */
    public boolean showHelp;
    /**
     * State set merged into the drawable state while this view is checked.
     */
    public static int[] checkedState = {android.R.attr.state_checked};

    public CheckableToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the layout's views become direct children of this view. The
        // child loops in setChecked and setEnabled walk those children.
        View root = inflater.inflate(R.layout.button_checkable, this, true);
        this.label = root.findViewById(R.id.button_checkable_label);
        this.icon = root.findViewById(R.id.button_checkable_icon);
        this.indicator = root.findViewById(R.id.button_checkable_indicator);
        this.helpButton = root.findViewById(R.id.button_checkable_help);

        // Indices into StyleableAttrs.attrsFull as read here: 0 enabled, 1 checked, 2 label, 3
        // showHelp, 4 icon.
        TypedArray attrsArray = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.attrsFull, 0, 0);

        if (attrsArray != null) {
            boolean enabled = attrsArray.getBoolean(0, this.isEnabled());
            this.setEnabled(enabled);

            Drawable icon = attrsArray.getDrawable(4);
            this.icon.setImageDrawable(icon);

            // The click listener is registered only when the help button is shown. onClick
            // therefore only fires for the help button.
            this.showHelp = attrsArray.getBoolean(3, false);
            int helpVisibility = (this.showHelp) ? VISIBLE : GONE;
            this.helpButton.setVisibility(helpVisibility);
            if (this.showHelp)
                this.helpButton.setOnClickListener(this);

            CharSequence label = attrsArray.getText(2);
            this.label.setText(label);

            // The initial value is assigned directly rather than through setChecked. Children and
            // the change listener are not updated, so the indicator is synced by hand.
            this.checked = attrsArray.getBoolean(1, this.checked);
            this.indicator.setSelected(this.checked);

            //recycle attrs array
            attrsArray.recycle();
        }

        Drawable background = context.getDrawable(R.drawable.toggle_button_template);
        this.setBackground(background);

        this.setClickable(true);
        this.setFocusable(true);
    }

    @Override
    public void setChecked(boolean checked) {

        // Only a real change does anything. Repeating the current value never reaches the children
        // or the view model.
        if (this.checked != checked) {
            this.checked = checked;
            //sets checked to indicator
            if (this.indicator != null)
                this.indicator.setSelected(checked);

            int n = this.getChildCount();
            for (int i = 0; i < n; i++) {
                View view = this.getChildAt(i);
                // Every Checkable child is driven to the same state as this view.
                if (view instanceof Checkable) {
                    ((Checkable) view).setChecked(checked);
                }
            }

            if (this.checkedChangeListener != null) {
                // The listener must be a ConfigProtectionActivity, otherwise this cast throws
                // ClassCastException.
                ConfigProtectionActivity activity = (ConfigProtectionActivity) checkedChangeListener;
                // The protection option updated depends on this view's id. Any other id only logs.
                Log.i("ConfigProtectionAct", "onCheckedChangeListener: " + getId() + " is checked ? " + checked);
                // updates the protection option matching this button
                if (getId() == R.id.config_protection_phone_toggle_btn) {
                    activity.protectionViewModel.setPhoneAlertActivated(checked);
                } else if (getId() == R.id.config_protection_sms_toggle_btn) {
                    activity.protectionViewModel.setSmsAlertActivated(checked);
                } else if (getId() == R.id.config_protection_mail_toggle_btn) {
                    activity.protectionViewModel.setEmailAlertActivated(checked);
                }
            }
            // Asks for a new drawable state so the background can pick up the checked state from
            // onCreateDrawableState.
            this.refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }

    @Override
    public boolean performClick() {
        // The state is toggled before super.performClick, so click listeners already see the new
        // checked value.
        toggle();
        return super.performClick();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Children are enabled or disabled along with this view, including the help button.
        super.setEnabled(enabled);

        int n = this.getChildCount();
        for (int i = 0; i < n; i++){
            View v = this.getChildAt(i);
            v.setEnabled(enabled);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public void setOnClickHelpListener(OnClickHelpListener listener) {
        this.helpClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the help button is registered with this view as its click listener.
        if (v.getId() == this.helpButton.getId()) {
            if (this.helpClickListener != null)
                this.helpClickListener.onClickHelpListener(this);
        }
    }

    /**
     * Cette methode est appelee automatiquement par Android lorsqu'il est necessair de mettre
     * a jour l'etat du drawable affecte au bouton correspond a cette vue.
     * <br>Pour mettre a jour l'etat de ce bouton il faut perparer un tableau d'etat contenant tous les etats
     * populaires et en plus checked car cette vue est checkable
     *
     * @param extraSpace nombre d'etats supplementaires demandes
     * @return le tableau d'etats du drawable
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // reserve une place supplementaire pour l'etat STATE_CHECKED
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // marque toolbox du bouton avec l'etat STATE_CHECKED en utilisant le checkedState qui est un tableau ayant une cellule marquee checked
        if (this.checked) {
            // Fills the extra slot reserved above. Without the +1, merging would have no room for
            // state_checked.
            mergeDrawableStates(drawableState, checkedState);
        }
        return drawableState;
    }

    public interface OnCheckedChangeListener {
    }

    public interface OnClickHelpListener {
        void onClickHelpListener(View v);
    }
}
