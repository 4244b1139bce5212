/*
 * Shows a message with an icon chosen by severity. The caller passes a "type" int and a "message"
 * string in the intent, and onCreate puts the matching icon and the text on screen. The OK button
 * sets RESULT_OK and finishes, and back is ignored, so OK is the only way out.
 */
package com.elrivio.appi.appismart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.listeners.BaseActivity;

public class OkPopupMessageActivity extends BaseActivity implements View.OnClickListener {

    public ImageView logoImage;
    public TextView messageText;
    public Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ok_popup_message);

        this.okButton = (Button) findViewById(R.id.ok_popup_message_ok_btn);
        this.okButton.setOnClickListener(this);

        this.logoImage = (ImageView) findViewById(R.id.ok_popup_message_logo_img);
        this.messageText = (TextView) findViewById(R.id.ok_popup_message_msg_txt);

        Intent i = getIntent();
        // The "type" extra is required and indexes values() by position, so it must be 0, 1 or 2;
        // the default -1 would throw ArrayIndexOutOfBoundsException.
        OkPopupMessageActivity.Severity severity = OkPopupMessageActivity.Severity.values()[i.getIntExtra("type", -1)];
        String message = i.getStringExtra("message");
        this.messageText.setText(message);

        // Each of the three values has a case, so every valid type gets an icon.
        switch(severity) {
            case ERROR :
                this.logoImage.setImageResource(R.drawable.ic_error);
                break;

            case WARNING :
                this.logoImage.setImageResource(R.drawable.ic_warning);
                break;

            case INFO :
                this.logoImage.setImageResource(R.drawable.ic_info);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.ok_popup_message_ok_btn :
                // The caller receives RESULT_OK only from this button.
                this.setResult(RESULT_OK);
                this.finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored: the popup is closed only with its OK button
    }

    /**
     * Each code equals the value's position in declaration order, which is what the lookup in
     * onCreate relies on, because it indexes by position and not by code.
     */
    public static enum Severity {
        ERROR(0),
        WARNING(1),
        INFO(2);

        public int code;

        private Severity(int code) {
            this.code = code;
        }
    }

}
