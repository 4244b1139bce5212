package standin;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Stand-in for the phone's SMS service, which Robolectric's SmsManager lacks for dividing a text:
 * Robolectric's shadow records what is sent, and this splits a long text into parts of 153
 * characters as a multipart SMS does. src/test/resources/robolectric.properties gives it to every test.
 */
@Implements(SmsManager.class)
public class SmsService extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        if (text.length() <= 160) {
            parts.add(text);
            return parts;
        }
        for (int start = 0; start < text.length(); start += 153)
            parts.add(text.substring(start, Math.min(text.length(), start + 153)));
        return parts;
    }
}
