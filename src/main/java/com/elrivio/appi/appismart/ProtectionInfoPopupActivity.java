/*
 * Shows a read-only popup describing the stored protection configuration. onCreate loads the JSON
 * saved under "protection_config" in the "appi_smart_key" preferences and parses it into a
 * ProtectionConfig. If the value is missing, empty or unparseable, it falls back to type 1 with an
 * empty group name. From that config it fills an image, a styled title, three alert lines (call,
 * SMS, email) and the raw phone number and address. The OK button only finishes the activity.
 */
package com.elrivio.appi.appismart;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.alvania.bt.model.ProtectionConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtectionInfoPopupActivity extends AppCompatActivity implements View.OnClickListener {
    public ImageView protectionTypeImage;
    public TextView titleText;
    public TextView callStateText;
    public TextView smsStateText;
    public TextView phoneNumberText;
    public TextView mailStateText;
    public TextView mailText;
    /**
     * The only view wired to onClick.
     */
    public Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protection_info_popup);

        protectionTypeImage = findViewById(R.id.protection_info_popup_protection_type_img);
        titleText = findViewById(R.id.protection_info_popup_title_txt);
        callStateText = findViewById(R.id.protection_info_popup_call_state_txt);
        smsStateText = findViewById(R.id.protection_info_popup_sms_state_txt);
        phoneNumberText = findViewById(R.id.protection_info_popup_phone_number_txt);
        mailStateText = findViewById(R.id.protection_info_popup_mail_state_txt);
        mailText = findViewById(R.id.protection_info_popup_mail_txt);
        okButton = findViewById(R.id.protection_info_popup_ok_btn);
        okButton.setOnClickListener(this);

        SharedPreferences sharedPreferences = getSharedPreferences("appi_smart_key", MODE_PRIVATE);
        ProtectionConfig protectionConfig = null;
        String protectionConfigJson = sharedPreferences.getString("protection_config", null);
        // The raw JSON is logged only when a value exists.
        if (protectionConfigJson != null) {
            Log.i("SharedPreferencesMgr", "getProtectionConfig : " + protectionConfigJson);
        }
        // A missing value, an empty string or JSON that fails to parse leaves protectionConfig
        // null until the default below; the parse failure is only logged.
        if (protectionConfigJson != null && !protectionConfigJson.isEmpty()) {
            try {
                protectionConfig = ProtectionConfig.fromJSON(new JSONObject(protectionConfigJson));
            } catch (JSONException e) {
                Log.e("SharedPreferencesMgr", "getProtectionConfig: JSONException", e);
            }
        }
        // As on the dashboard, no stored configuration means no protection.
        if (protectionConfig == null) {
            protectionConfig = new ProtectionConfig();
            protectionConfig.protectionType = 1;
            protectionConfig.groupName = "";
        }

        // Stays empty for any protectionType other than 1 to 3; in that case the image also keeps
        // its layout default.
        String protectionLevel  = "";

        // 1: no protection, 2: only one user, 3: group
        switch (protectionConfig.protectionType){
            case 1:
                protectionTypeImage.setImageResource(R.drawable.ic_protected_none);
                protectionLevel = getString(R.string.disabled_caps);
                break;
            case 2:
                protectionTypeImage.setImageResource(R.drawable.ic_protected_user);
                protectionLevel = getString(R.string.enabled_only_one_caps);
                break;
            case 3:
                protectionTypeImage.setImageResource(R.drawable.ic_protected_group);
                protectionLevel = getString(R.string.enabled_caps);
                break;
        }

        // Example: label "Level", group "Team A" and level "ENABLED" give "Level Team A\nENABLED".
        String fullTitle =
                String.format("%s %s\n%s",
                        getString(R.string.team_protection_level),
                        protectionConfig.groupName,
                        protectionLevel);

        SpannableString spannableTitle = new SpannableString(fullTitle);
        ForegroundColorSpan groupNameBoldSpan = new ForegroundColorSpan(Color.BLACK);
        // indexOf uses the first occurrence, so a group name that also appears inside the label
        // text gets colored there. An empty group name yields start and end 0.
        spannableTitle.setSpan(groupNameBoldSpan,
                fullTitle.indexOf(protectionConfig.groupName),
                fullTitle.indexOf(protectionConfig.groupName) + protectionConfig.groupName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan levelTextBoldSpan = new StyleSpan(Typeface.BOLD);
        // Same first-occurrence rule for the level text. An empty level (unknown type) yields a
        // zero-length range at 0.
        spannableTitle.setSpan(levelTextBoldSpan,
                fullTitle.indexOf(protectionLevel),
                fullTitle.indexOf(protectionLevel) + protectionLevel.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        titleText.setText(spannableTitle);


        // The label is joined into the format string and the state word fills %s.
        String callTitle =  String.format(
                getString(R.string.phone_alert_type) + " %s",
                protectionConfig.alertPhoneActivated ?
                        getString(R.string.enabled_caps) :
                        getString(R.string.disabled_caps));

        SpannableString spannableCallTitle = new SpannableString(callTitle);
        // Bold starts at the label's length, covering the space and the state word. Example:
        // "Call:" (5 chars) plus " ENABLED" bolds 5 to 13.
        spannableCallTitle.setSpan(new StyleSpan(Typeface.BOLD),
                getString(R.string.phone_alert_type).length(),
                callTitle.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        callStateText.setText(spannableCallTitle);



        // Built the same way as the call line, using the SMS flag.
        String smsTitle =  String.format(
                getString(R.string.sms_alert_type) + " %s",
                protectionConfig.alertSmsActivated ?
                        getString(R.string.enabled_caps) :
                        getString(R.string.disabled_caps));

        SpannableString spannableSmsTitle = new SpannableString(smsTitle);
        spannableSmsTitle.setSpan(new StyleSpan(Typeface.BOLD),
                getString(R.string.sms_alert_type).length(),
                smsTitle.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        smsStateText.setText(spannableSmsTitle);


        // Built the same way, using the email flag.
        String mailTitle =  String.format(
                getString(R.string.email_alert_type) + " %s",
                protectionConfig.alertEmailActivated ?
                        getString(R.string.enabled_caps) :
                        getString(R.string.disabled_caps));

        SpannableString spannableMailTitle = new SpannableString(mailTitle);
        spannableMailTitle.setSpan(new StyleSpan(Typeface.BOLD),
                getString(R.string.email_alert_type).length(),
                mailTitle.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mailStateText.setText(spannableMailTitle);


        // The number and address are shown exactly as stored, with no fallback text.
        phoneNumberText.setText(protectionConfig.alertPhoneNumber);
        mailText.setText(protectionConfig.alertEmailAddress);

    }

    @Override
    public void onClick(View v) {

        int buttonId = v.getId();

        // Compared by view id, so clicks from any other view are ignored.
        if(buttonId == R.id.protection_info_popup_ok_btn) {

            finish();
        }
    }
}
