package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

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

    /**
     * The typed number in E.164, read with libphonenumber in the country of the phone's locale
     * unless it starts with +; digits that no country reads are kept behind a +. Null when no digit
     * was typed.
     */
    public String getNumber() {
        String digits = getText().replaceAll("[^0-9]", "");
        if (digits.isEmpty())
            return null;
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(getText(), Locale.getDefault().getCountry()), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return "+" + digits;
        }
    }

    public String getPhoneNumber() {
        return getNumber();
    }

    /** 6 to 15 digits, after an optional leading +, once spaces, brackets, dots and dashes are left out. */
    public boolean isValid() {
        return getText().replaceAll("[\\s().-]", "").matches("\\+?[0-9]{6,15}");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        input.setEnabled(enabled);
    }
}
