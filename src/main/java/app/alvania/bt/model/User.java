/*
 * Holds a user's profile and licence data and builds it from a JSON object. Every text field is
 * optional and becomes null when its key is absent; the expiry date is parsed from text and the
 * licence type text is reduced to one of three categories.
 */
package app.alvania.bt.model;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    public enum LicenceCategory {
        NotDefined,
        Control,
        Safety
    }

    public String name;
    public String email;
    public String phoneNumber;
    public String company;
    public String department;
    public String uid;
    public String licence;
    public Date expirationDate;
    public LicenceCategory licenceType;

    public static User fromJSON(JSONObject jsonObject) {
        User user = null;

        try {
            String name             = jsonObject.has("name") ? jsonObject.getString("name") : null;
            String email            = jsonObject.has("email") ? jsonObject.getString("email") : null;
            String phoneNumber      = jsonObject.has("phoneNumber") ? jsonObject.getString("phoneNumber") : null;
            String company          = jsonObject.has("company") ? jsonObject.getString("company") : null;
            String department       = jsonObject.has("department") ? jsonObject.getString("department") :null;
            String uid              = jsonObject.has("uid") ? jsonObject.getString("uid") : null;
            String licence          = jsonObject.has("licence") ? jsonObject.getString("licence") : null;
            Date expirationDate = null;
            String licenceType  = null;

            // An empty date string is treated like a missing one and leaves the expiry date null;
            // text that does not match the pattern throws ParseException.
            if (jsonObject.has("expirationDate") && !jsonObject.getString("expirationDate").isEmpty()) {
                String expDateStr = jsonObject.getString("expirationDate");
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                expirationDate = df.parse(expDateStr);
            }

            if (jsonObject.has("licenceType")) {
                licenceType = jsonObject.getString("licenceType");
            }

            // Built only after all parsing, so a JSONException or ParseException makes the method
            // return null.
            user = new User();

            // Update the member variables
            user.name           = name;
            user.email          = email;
            user.phoneNumber    = phoneNumber;
            user.company        = company;
            user.department     = department;
            user.uid            = uid;
            user.licence        = licence;
            user.expirationDate = expirationDate;
            // Null or empty gives NotDefined; otherwise an uppercase C anywhere in the text picks
            // Control and everything else Safety, e.g. "Control" or "C1" gives Control while
            // "Safety" gives Safety; the match is case-sensitive.
            user.licenceType    = (licenceType == null || licenceType.isEmpty()) ? LicenceCategory.NotDefined : (licenceType.contains("C") ? LicenceCategory.Control : LicenceCategory.Safety);

        } catch (JSONException | ParseException e) {
            Log.e("User", "createFromJSON - ", e);
        }

        return user;
    }
}
