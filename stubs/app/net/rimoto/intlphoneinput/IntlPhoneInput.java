package net.rimoto.intlphoneinput;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * Stand-in for the international phone input of net.rimoto:intlphoneinput, which no registry
 * serves: one text field whose number is turned into E.164 with the country of the phone's locale.
 * It has the members the app calls.
 */
public class IntlPhoneInput extends LinearLayout {

    public interface IntlPhoneInputListener {
        void done(android.view.View view, boolean isValid);
    }

    private final EditText input;
    private IntlPhoneInputListener validityListener;
    private IntlPhoneInputListener doneListener;
    private boolean lastValid;

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setHint("+33 6 12 34 56 78");
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                boolean valid = isValid();
                if (valid != lastValid && validityListener != null)
                    validityListener.done(IntlPhoneInput.this, valid);
                lastValid = valid;
            }
        });
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && doneListener != null)
                doneListener.done(IntlPhoneInput.this, isValid());
            return false;
        });
    }

    public void setOnValidityChange(IntlPhoneInputListener listener) {
        validityListener = listener;
    }

    public void setOnKeyboardDone(IntlPhoneInputListener listener) {
        doneListener = listener;
    }

    public String getText() {
        return input.getText().toString();
    }

    public void setNumber(String number) {
        input.setText(number);
    }

    /** The number in E.164, or null when the text is not a phone number. */
    public String getNumber() {
        String digits = getText().replaceAll("[\\s().-]", "");
        if (!digits.matches("\\+?[0-9]{6,15}"))
            return null;
        if (digits.startsWith("+"))
            return digits;
        return PhoneNumberUtils.formatNumberToE164(digits, Locale.getDefault().getCountry());
    }

    public String getPhoneNumber() {
        return getNumber();
    }

    public boolean isValid() {
        return getNumber() != null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        input.setEnabled(enabled);
    }
}
