package com.elrivio.appi.appismart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.listeners.BaseActivity;

/**
 * Popup showing a message that the user confirms or cancels.
 */
public class ConfirmPopupMessageActivity extends BaseActivity implements View.OnClickListener {

    // Widgets
    /**
     * text explaining what should be done where confirm or cancel.
     */
    public TextView messageText;

    /**
     * trigger OK result.
     */
    public Button okButton;

    /**
     * trigger cancel result.
     */
    public Button cancelButton;

    // BaseActivity
    /**
     * init listeners on buttons.
     *
     * @param savedInstanceState unused data
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_popup_message);

        cancelButton = (Button) findViewById(R.id.confirm_popup_cancel_btn);
        okButton = (Button) findViewById(R.id.confirm_popup_ok_btn);

        messageText = (TextView) findViewById(R.id.confirm_popup_message_msg_txt);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // The caller passes the text to show under the "message" extra.
        Intent intent = getIntent();
        String message = intent.getStringExtra("message");
        messageText.setText(message);
    }

    /**
     * Back is ignored, so the popup only closes through OK or Cancel and always returns a result.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }

    /**
     * send result (Ok or Cancel) then close.
     * @param v : button clicked
     */
    @Override
    public void onClick(View v) {
        // RESULT_CANCELED is the default. Any view other than the two buttons returns without
        // setting a result or finishing.
        int result = RESULT_CANCELED;
        if (v.getId() == R.id.confirm_popup_cancel_btn) {
            result = RESULT_CANCELED;
        }
        else if (v.getId() == R.id.confirm_popup_ok_btn) {
            result = RESULT_OK;
        }
        else {
            return;
        }

        setResult(result);
        finish();
    }

}
