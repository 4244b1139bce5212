/*
 * Persists app state as JSON strings in a private SharedPreferences file. The state covers the
 * user, the protection config, the saved radio device list, and log entries keyed by UUID, plus a
 * generated uid. Each load method reads one key and parses it, and each save method serializes its
 * object and replaces one key with apply().
 */
package app.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.alvania.bt.model.LogEntry;
import app.alvania.bt.model.ProtectionConfig;
import app.alvania.bt.model.RadioDevice;
import app.alvania.bt.model.User;
import app.bt.contract.ErrorHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPrefsManager implements ErrorHandler {

    public final SharedPreferences preferences;
    public SharedPrefsManager(Context context) {
        preferences = context.getSharedPreferences("appi_smart_key", Context.MODE_PRIVATE);
    }

    public ProtectionConfig loadProtectionConfig() {
        // A missing key, an empty string and a parse error all give null, so callers cannot tell
        // absent data from corrupt data.
        String config = preferences.getString("protection_config", null);
        if(config != null) {
            Log.i("SharedPreferencesMgr", "getProtectionConfig : "+ config);
        }

        if(config != null && !config.isEmpty()){
            try {
                JSONObject configJson = new JSONObject(config);
                return ProtectionConfig.fromJSON(configJson);
            }catch (JSONException e) {
                Log.e("SharedPreferencesMgr", "getProtectionConfig: JSONException", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Follows the same rule as the protection config: missing, empty or unparsable data gives
     * null.
     */
    public User loadUser(){
        String userStr = preferences.getString("user", null);
        if( userStr != null && !userStr.isEmpty()) {
            try {
                JSONObject userJson = new JSONObject(userStr);
                return User.fromJSON(userJson);
            }catch (JSONException e) {
                Log.e("SharedPreferencesMgr", "getProtectionConfig: JSONException", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Never returns null. Entries that fail to parse, or for which fromJSON returns null, are
     * skipped while the others are kept; an unparsable array gives an empty list.
     */
    public ArrayList<RadioDevice> loadAlvaNiaList() {
        ArrayList<RadioDevice> alvaNiaList = new ArrayList<>();
        String listAlvaNiaSavedJsonStr = preferences.getString("list_appi_com", null);
        if(listAlvaNiaSavedJsonStr != null && !listAlvaNiaSavedJsonStr.isEmpty()) {
            try {
                JSONArray alvaNiaArrayJson = new JSONArray(listAlvaNiaSavedJsonStr);
                if(alvaNiaArrayJson.length() > 0) {
                    for (int i = 0; i < alvaNiaArrayJson.length(); i++) {
                        try {
                            RadioDevice alvaNiaListItem =  RadioDevice.fromJSON(alvaNiaArrayJson.getJSONObject(i));
                            if(alvaNiaListItem != null) {
                                alvaNiaList.add(alvaNiaListItem);
                            }
                        } catch (JSONException e) {
                            Log.e("AlvaNiaBt", "createListFromJSON - alvaNiaArrayJson.getJSONObject(i) error", e);
                        }
                    }

                }
            } catch (JSONException e) {
                Log.e("SharedPreferencesMgr", "findListAlvaNiaSaved - JSONArray(listAlvaNiaSavedJsonStr) error", e);

            }
        }

        return alvaNiaList;
    }

    /**
     * Unlike the other loaders, this lets parse errors reach the caller, and one entry missing a
     * field aborts the whole load. Entries with the same guidLocal collapse to the last one.
     */
    public Hashtable<UUID, LogEntry> loadLogs() throws JSONException {
        Hashtable<UUID, LogEntry> logs = new Hashtable<>();
        String stored = preferences.getString("logs_and_traces", null);
        if(stored != null && !stored.isEmpty()) {
            JSONArray array = new JSONArray(stored);
            if (array.length() > 0) {
                logs = new Hashtable<>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject entry = array.getJSONObject(i);
                    UUID guidLocal = UUID.fromString(entry.getString("guidLocal"));
                    int type = entry.getInt("type");
                    int category = entry.getInt("category");
                    String message = entry.getString("message");
                    // Dates are stored as epoch milliseconds.
                    Date date = new Date(entry.getLong("date"));
                    String guid = entry.getString("guid");
                    logs.put(guidLocal, new LogEntry(guidLocal, type, category, message, date, guid));
                }
            }
        }

        return logs;
    }

    public void saveUser(User user){
        SharedPreferences.Editor editor = preferences.edit();
        JSONObject userJson = new JSONObject();
        try {
            userJson.put("name", user.name);
            userJson.put("email", user.email);
            userJson.put("phoneNumber", user.phoneNumber);
            userJson.put("company", user.company);
            userJson.put("department", user.department);
            userJson.put("uid", user.uid);
            userJson.put("licence", user.licence);
            Date expirationDate = user.expirationDate;
            // A null expiration date is stored as an empty string.
            userJson.put("expirationDate", expirationDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(expirationDate));
            if (user.licenceType != null) {
                // licence types are stored by their position in the enum
                int ordinal = user.licenceType.ordinal();
                // Only ordinals 1 and 2 are written, as "C" and "S"; ordinal 0 or any other value
                // leaves the key out.
                if (ordinal == 1) {
                    userJson.put("licenceType", "C");
                } else if (ordinal == 2) {
                    userJson.put("licenceType", "S");
                }
            }
        } catch (JSONException e) {
            // A failed put still saves the object with the fields added before it.
            Log.e("User", "toJSON - jsonObject.put", e);
        }
        editor.putString("user", userJson.toString()).apply();
    }

    /**
     * The first call generates and stores a random UUID string, and later calls return that same
     * value.
     */
    public String getOrCreateUid(){
        if(preferences.contains("uid"))
            return preferences.getString("uid", null);

        String uid = UUID.randomUUID().toString();
        preferences.edit().putString("uid", uid).apply();
        return uid;
    }

    /**
     * Replaces the whole stored list; an empty list is saved as "[]".
     */
    public void saveAlvaNiaList(ArrayList<RadioDevice> list){
        SharedPreferences.Editor editor = preferences.edit();
        JSONArray array = new JSONArray();

        for (RadioDevice device : list) {
            array.put(device.toJSON());
        }

        editor.putString("list_appi_com", array.toString()).apply();
    }

    public void saveLogs(Hashtable<UUID, LogEntry> logs) throws JSONException {
        SharedPreferences.Editor editor = preferences.edit();

        Collection<LogEntry> items = logs.values();

        JSONArray array = new JSONArray();

        // The array order follows Hashtable iteration rather than insertion, and loadLogs rebuilds
        // the map by guidLocal, so order is not relied on.
        for (LogEntry entry : items) {
            array.put(entry.toJSON());
        }

        editor.putString("logs_and_traces", array.toString()).apply();
    }
}
