/*
 * Shows a titled message whose text arrives as a SpannableString in the intent. When the title
 * matches the beep-to-call resource, an icon is drawn over one character of the text. The OK
 * button sets RESULT_OK and finishes, and back is ignored.
 */
package com.elrivio.appi.appismart;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.listeners.BaseActivity;

public class OkPopupMessageWithTitleActivity extends BaseActivity implements View.OnClickListener {

    public TextView titleText;
    public TextView messageText;
    public Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ok_popup_message_with_title);

        this.okButton = (Button) findViewById(R.id.ok_pmessage_wtitle_ok_btn);
        this.okButton.setOnClickListener(this);

        this.titleText = (TextView) findViewById(R.id.ok_pmessage_wtitle_title_txt);
        this.messageText = (TextView) findViewById(R.id.ok_pmessage_wtitle_message_txt);

        Intent i = getIntent();
        // The "title" extra must be present, because equals is called on it below.
        String title = i.getStringExtra("title");
        this.titleText.setText(title);
        // The "message" extra must be a SpannableString, or this cast throws ClassCastException.
        SpannableString message = (SpannableString) i.getCharSequenceExtra("message");

        if( title.equals(getString(R.string.modal_info_title_beep_to_call))) {
            // Replace the character just before ")" with the start icon
            ImageSpan imageSpan = new ImageSpan(this, R.drawable.ic_appi_start_24dp);
            // Example: in "Press (S) to call", ")" is at index 8, so the span covers index 7 to 8,
            // the "S". The message must contain ")" after its first character; with no ")" the
            // start is -2 and setSpan throws.
            message.setSpan(imageSpan, (message.toString().indexOf(")")-1), (message.toString().indexOf(")")), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        this.messageText.setText(message);

    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.ok_pmessage_wtitle_ok_btn :
                // RESULT_OK is the only result this popup sets, and only through this button.
                this.setResult(RESULT_OK);
                this.finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored: the popup is closed only with its OK button
    }

}
