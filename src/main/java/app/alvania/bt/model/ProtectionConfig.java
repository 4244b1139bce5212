/*
 * Holds one group's alert settings and a short history of alert phone numbers, and converts them
 * to and from JSON. The history is a CircularArray kept oldest-first, with no repeats and at most
 * three entries. addPhoneNumberToHistory enforces both limits, and setAlertPhoneNumberTab,
 * setAlertPhoneNumber and fromJSON all fill the history through it. toJSON writes the history as
 * an array in the same order, so reading it back with fromJSON restores the same list.
 */
package app.alvania.bt.model;

import android.util.Log;

import androidx.collection.CircularArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class ProtectionConfig {
    public String groupName;
    public int protectionType;
    public boolean alertPhoneActivated;
    public boolean alertSmsActivated;
    public boolean alertEmailActivated;
    public String alertPhoneNumber;
    /**
     * Starts with capacity 1 and grows as needed; the three-entry limit comes from
     * addPhoneNumberToHistory, not from this capacity.
     */
    public CircularArray<String> alertPhoneNumberTab = new CircularArray<>(1);
    public boolean beepToCallActivated;
    public String alertEmailAddress;

    // Add phone number to the last tab
    public final void addPhoneNumberToHistory(String alertPhoneNumber) {
        Log.i("ProtectionConfig", "addPhoneNumberToHistory - " + alertPhoneNumber);
        Log.i("ProtectionConfig", "alertPhoneNumberCircularArray.size() - " +  alertPhoneNumberTab.size());

        boolean circularArrayHaveAlreadyTheNumber = false;
        // Linear search; Objects.equals also matches two nulls. A number already present is left
        // where it is, so re-adding it does not move it to the newest slot.
        for(int j = 0; j < alertPhoneNumberTab.size(); j++) {
            if (Objects.equals(alertPhoneNumberTab.get(j), alertPhoneNumber)) {
                circularArrayHaveAlreadyTheNumber = true;
                break;
            }
        }

        Log.i("ProtectionConfig", "circularArrayHaveAlreadyTheNumber? - " +  circularArrayHaveAlreadyTheNumber);
        Log.i("ProtectionConfig", "!circularArrayHaveAlreadyTheNumber? - " +  !circularArrayHaveAlreadyTheNumber);

        if (!circularArrayHaveAlreadyTheNumber) {
            Log.i("ProtectionConfig", "alertPhoneNumberCircularArray.addLast( " + alertPhoneNumber + ")");
            this.alertPhoneNumberTab.addLast(alertPhoneNumber);
            Log.i("ProtectionConfig", "alertPhoneNumberCircularArray.addLast( " + alertPhoneNumberTab.size());
            Log.i("ProtectionConfig", "alertPhoneNumberCircularArray.size() > HISTORY_PHONE_NUMBER_SIZE ? - " +  (alertPhoneNumberTab.size() > 3));

            // keep only the 3 most recent numbers: drop the oldest ones from the start
            if (alertPhoneNumberTab.size() > 3) {
                // Example: history A, B, C plus D gives size 4, so 4 - 3 = 1 entry is dropped and
                // A, B, C, D becomes B, C, D.
                alertPhoneNumberTab.removeFromStart(alertPhoneNumberTab.size() - 3);
            }
        }
    }

    public void setAlertPhoneNumberTab(String[] alertPhoneNumberTabStr) {
        Log.i("ProtectionConfig", "setAlertPhoneNumberTab");
        // Clears the whole history before refilling it, so the result reflects only the given
        // array; a null array leaves it empty.
        alertPhoneNumberTab.removeFromStart(alertPhoneNumberTab.size());
        if (alertPhoneNumberTabStr != null) {
            for (int i = 0; i < alertPhoneNumberTabStr.length; i++) {
                // Going through addPhoneNumberToHistory drops duplicates and keeps only the last
                // three distinct numbers of the input, e.g. A, B, A, C, D ends as B, C, D.
                addPhoneNumberToHistory(alertPhoneNumberTabStr[i]);
            }
        }
    }

    public static ProtectionConfig fromJSON(JSONObject jsonObject) {
        ProtectionConfig protectionConfig = null;

        try {
            // Missing keys fall back to defaults: null for strings, 1 for the protection type,
            // false for flags and an empty history.
            String groupName                = jsonObject.has("groupName") ? jsonObject.getString("groupName") : null;
            int protectionType          = jsonObject.has("protectionType") ? jsonObject.getInt("protectionType") : 1;
            boolean alertPhoneActivated = jsonObject.has("alertPhoneActivated") && jsonObject.getBoolean("alertPhoneActivated");
            boolean alertSmsActivated   = jsonObject.has("alertSmsActivated") && jsonObject.getBoolean("alertSmsActivated");
            boolean alertEmailActivated = jsonObject.has("alertEmailActivated") && jsonObject.getBoolean("alertEmailActivated");
            String alertPhoneNumber         = jsonObject.has("alertPhoneNumber") ?  jsonObject.getString("alertPhoneNumber") : null;
            String alertEmailAddress         = jsonObject.has("alertEmailAddress") ? jsonObject.getString("alertEmailAddress") : null;
            boolean beepToCallActivated = jsonObject.has("beepToCallActivated") && jsonObject.getBoolean("beepToCallActivated");
            JSONArray alertPhoneNumberTabJson = jsonObject.has("alertPhoneNumberTab") ? jsonObject.getJSONArray("alertPhoneNumberTab") : null;
            String[] alertPhoneNumberTab = {};

            if(alertPhoneNumberTabJson != null) {
                alertPhoneNumberTab = new String[alertPhoneNumberTabJson.length()];
                for (int i = 0; i < alertPhoneNumberTabJson.length(); i++) {
                    alertPhoneNumberTab[i] = alertPhoneNumberTabJson.getString(i);
                }
            }

            // The object is created only after every key has been read, so any JSONException above
            // makes this method return null rather than a partly filled config.
            protectionConfig = new ProtectionConfig();

            // Update the member variables
            protectionConfig.groupName = groupName;
            protectionConfig.protectionType = protectionType;
            protectionConfig.alertPhoneActivated = alertPhoneActivated;
            protectionConfig.alertSmsActivated = alertSmsActivated;
            protectionConfig.alertEmailActivated = alertEmailActivated;
            // The current number is set straight into the field, not through setAlertPhoneNumber,
            // so it is not added to the history; the history comes only from alertPhoneNumberTab.
            protectionConfig.alertPhoneNumber = alertPhoneNumber;
            protectionConfig.alertEmailAddress = alertEmailAddress;
            protectionConfig.beepToCallActivated = beepToCallActivated;
            protectionConfig.setAlertPhoneNumberTab(alertPhoneNumberTab);

        } catch (JSONException e) {
            Log.e("ProtectionConfig", "createFromJSON - jsonObject.getString", e);
        }

        return protectionConfig;
    }

    public String[] getAlertPhoneNumberTab() {
        Log.i("ProtectionConfig", "getAlertPhoneNumberTab");

        // Returns a new array, oldest number first; changing it does not change the history.
        String[] result = new String[alertPhoneNumberTab.size()];

        for(int i = 0; i < alertPhoneNumberTab.size(); i++) {
            result[i] = alertPhoneNumberTab.get(i);
            Log.i("ProtectionConfig", "result[" + i + "] = " + alertPhoneNumberTab.get(i));
        }

        return result;
    }

    public void setAlertPhoneNumber(String phoneNumber) {
        // Only a change of number counts: setting the same number again does nothing, while a new
        // one, or any number when none is set, becomes current and is appended to the history.
        if ((this.alertPhoneNumber == null) || (!this.alertPhoneNumber.equals(phoneNumber))) {
            this.alertPhoneNumber = phoneNumber;
            addPhoneNumberToHistory(phoneNumber);
        }
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();

        try{
            jsonObject.put("groupName", groupName);
            jsonObject.put("protectionType", protectionType);
            jsonObject.put("alertPhoneActivated", alertPhoneActivated);
            jsonObject.put("alertSmsActivated", alertSmsActivated);
            jsonObject.put("alertEmailActivated", alertEmailActivated);
            jsonObject.put("alertPhoneNumber", alertPhoneNumber);
            jsonObject.put("alertEmailAddress", alertEmailAddress);
            jsonObject.put("beepToCallActivated", beepToCallActivated);
            // Null string fields are left out of the object by put, and fromJSON turns an absent
            // key back into null, so they round-trip.
            JSONArray value = new JSONArray( getAlertPhoneNumberTab());
            jsonObject.put("alertPhoneNumberTab", value);
        } catch(JSONException e) {
            // On failure the returned object holds only the keys written before the error.
            Log.e("ProtectionConfig", "toJSON - jsonObject.put()", e);
        }

        return jsonObject;
    }
}
