/*
 * Sends alert text by SMS through the platform's default SmsManager, as one multipart message.
 */
package app.activation;

import android.telephony.SmsManager;

/**
 * Sends the alert SMS.
 */
public class SmsAlertManager {

    public void sendSMSMessage(String number, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        // Null intents request no sent or delivery notifications.
        smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(text), null, null);
    }
}
