package com.elrivio.appi.appismart.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.listeners.StyleableAttrs;

import com.elrivio.appi.appismart.R;

/**
 * Checkable layout with a label and an icon. Each change of its checked state is reported to its
 * owning ToggleRadioGroup.
 */
public class ToggleButton extends ConstraintLayout implements Checkable {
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
    public OnCheckedChangeListener checkedChangeListener;
    /**
     * State set merged into the drawable state while this view is checked.
     */
    public static int[] checkedState = {android.R.attr.state_checked};

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.button_toggle, this, true);
        this.label = root.findViewById(R.id.button_toggle_label);
        this.icon = root.findViewById(R.id.button_toggle_icon);

        // Indices into StyleableAttrs.attrsCompact as read here: 0 enabled, 1 checked, 2 label, 3
        // icon.
        TypedArray attrsArray = context.getTheme().obtainStyledAttributes(attrs, StyleableAttrs.attrsCompact, 0, 0);

        if (attrsArray != null) {
            boolean enabled = attrsArray.getBoolean(0, this.isEnabled());
            this.setEnabled(enabled);

            Drawable icon = attrsArray.getDrawable(3);
            this.icon.setImageDrawable(icon);

            CharSequence label = attrsArray.getText(2);
            this.label.setText(label);

            // Assigned directly, so no group is notified here. A ToggleRadioGroup learns about a
            // button that starts checked when the button is added as a child.
            this.checked = attrsArray.getBoolean(1, this.checked);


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

        // Only a real change propagates. This stops the group's unchecking of other buttons from
        // echoing back for buttons already in the wanted state.
        if (this.checked != checked) {
            this.checked = checked;

            int n = this.getChildCount();
            for (int i = 0; i < n; i++) {
                View view = this.getChildAt(i);
                if (view instanceof Checkable) {
                    ((Checkable) view).setChecked(checked);
                }
            }

            // The listener must be a ToggleRadioGroup, otherwise this cast throws
            // ClassCastException.
            if (this.checkedChangeListener != null) {
                ((ToggleRadioGroup) this.checkedChangeListener).onButtonCheckedChanged(this, checked);
            }
            this.refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void toggle() {
        this.setChecked(!this.checked);
    }

    @Override
    public boolean performClick() {
        // The state is toggled before super.performClick, so click listeners see the new value.
        this.toggle();
        return super.performClick();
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
     * Callback called when the checked state of a Button has changed.
     */
    public interface OnCheckedChangeListener {
    }

    /**
     * Registers the listener notified when the checked state of this button changes.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // reserve une place supplementaire pour l'etat STATE_CHECKED
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // marque toolbox du bouton avec l'etat STATE_CHECKED en utilisant le checkedState qui est un tableau ayant une cellule marquee checked
        if (this.checked) {
            // Fills the slot reserved by the extra + 1 above.
            mergeDrawableStates(drawableState, checkedState);
        }
        return drawableState;
    }


}
