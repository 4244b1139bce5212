/*
 * Sends the app's account and logging calls to the web service as form POSTs through one lazily
 * created Volley queue, and reports each outcome to the registered ResponseListeners. Each public
 * sender builds a JSONObject of fields and a path under BASE_URL, then calls sendRequest.
 * sendRequest turns the fields into a string form, swaps the BASE_URL prefix for the server
 * currently stored in preferences, and queues the request with two holder objects that carry the
 * index, request object, URL and form. LicenceInfo is the parsed shape of a reply body.
 */
package app.activation;

import android.content.Context;
import android.util.Log;

import app.alvania.bt.model.User;
import app.bt.contract.WriteCallback;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.File;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the requests of the web service and hands each reply to the listeners, with the request
 * index and object it was sent with, and its URL under BASE_URL, which the screens compare. The
 * address really connected to is the one stored under SERVER_KEY in the preferences, BASE_URL when
 * none is.
 */
public class HttpComManager implements WriteCallback {
    /**
     * Every sender builds its URL from this prefix. sendRequest replaces the prefix before
     * posting, but listeners still get the URL under it, so they can compare against constants
     * whatever server is configured.
     */
    public static final String BASE_URL = "https://service.example/webservice/";
    /**
     * The preference key is read on every sendRequest, so a changed server takes effect on the
     * next request without building a new manager.
     */
    public static final String SERVER_KEY = "web_service_url";

    /**
     * Callbacks get back the requestIndex and requestObject that were given to the sender, which
     * lets one listener tell concurrent replies apart.
     */
    public interface ResponseListener {
        void onLicence(int requestIndex, Object requestObject, String url, LicenceInfo response);
        /** No network: the request could not leave the phone. */
        void onConnectionDisabled(int requestIndex, Object requestObject, String url, Map<String, String> params);
        /**
         * params is the same string form that was posted.
         */
        void onError(int requestIndex, Object requestObject, String url, Map<String, String> params, Exception e, String responseBody);
    }

    /**
     * The reply of the web service: its code (1 = OK) and the licence data it carries.
     */
    public static class LicenceInfo {
        /**
         * code is the only field fromJSON requires; every other field stays null, or 0, when the
         * reply lacks it.
         */
        public int code;
        public String guid;
        public Date expirationDate;
        public String name;
        public String licenceType;
        public String company;
        public String department;
        public String phone;
        public String mail;
        public String activationCode;
        public long durationMillis;

        public static LicenceInfo fromJSON(JSONObject json) throws JSONException, ParseException {
            LicenceInfo info = new LicenceInfo();
            // getInt throws JSONException when code is missing or not numeric, so a reply like
            // that fails to parse as a whole.
            info.code = json.getInt("code");
            info.guid = json.optString("guid", null);
            // An absent or empty expirationDate leaves the field null. Any other text must match
            // the pattern, or parse throws ParseException. The pattern quotes Z as literal text,
            // so SimpleDateFormat reads the time in the default time zone.
            String expiration = json.optString("expirationDate", "");
            if (!expiration.isEmpty())
                info.expirationDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(expiration);
            info.name = json.optString("name", null);
            info.licenceType = json.optString("licenceType", null);
            info.company = json.optString("company", null);
            info.department = json.optString("department", null);
            info.phone = json.optString("phone", null);
            info.mail = json.optString("mail", null);
            info.activationCode = json.optString("activationCode", null);
            info.durationMillis = json.optLong("durationMillis", 0);
            return info;
        }

        @Override
        public String toString() {
            // Only code, guid, the date, name, type and duration are printed; the company, contact
            // and activation fields are left out.
            return "LicenceInfo{code=" + code + ", guid=" + guid + ", expirationDate=" + expirationDate + ", name=" + name
                    + ", licenceType=" + licenceType + ", durationMillis=" + durationMillis + "}";
        }
    }

    public final CryptoHelper cryptoHelper;
    public final List<ResponseListener> listeners = new ArrayList<>();
    /**
     * Created on the first sendRequest and reused by every later one.
     */
    public RequestQueue queue;

    public HttpComManager(CryptoHelper cryptoHelper) {
        this.cryptoHelper = cryptoHelper;
    }

    public void addListener(ResponseListener listener) {
        listeners.add(listener);
    }

    public void sendUser(int requestIndex, Context context, User user) throws JSONException {
        Log.i("HttpComManager", "login");
        // The device uid goes under the form key imei, as it does in every request built here.
        JSONObject params = new JSONObject().put("mail", user.email).put("imei", user.uid);
        sendRequest(requestIndex, null, context, BASE_URL + "login", params);
    }

    public void changePhone(int requestIndex, Context context, String uid, String email, String transferCode) throws JSONException {
        Log.i("HttpComManager", "changePhone");
        JSONObject params = new JSONObject().put("imei", uid).put("mail", email).put("code", transferCode);
        sendRequest(requestIndex, null, context, BASE_URL + "changephone", params);
    }

    public void askOtpCode(int requestIndex, Context context, String phone, String uid) throws JSONException {
        Log.i("HttpComManager", "askOtpCode");
        JSONObject params = new JSONObject().put("phone", phone).put("imei", uid);
        sendRequest(requestIndex, null, context, BASE_URL + "askotpcode", params);
    }

    public void checkOtpCode(int requestIndex, Context context, String phone, String code, String uid) throws JSONException {
        Log.i("HttpComManager", "checkOtpCode");
        JSONObject params = new JSONObject().put("phone", phone).put("code", code).put("imei", uid);
        sendRequest(requestIndex, null, context, BASE_URL + "checkotpcode", params);
    }

    public void registerUser(int requestIndex, Context context, User user, User.LicenceCategory requested,
                             User.LicenceCategory userCategory, String activationCode) throws JSONException {
        Log.i("HttpComManager", "register");
        // licence_type and user_type are S only for Safety; any other category, null included,
        // sends C.
        JSONObject params = new JSONObject().put("name", user.name).put("mail", user.email).put("phone", user.phoneNumber)
                .put("company", user.company).put("department", user.department).put("imei", user.uid)
                .put("licence_type", requested == User.LicenceCategory.Safety ? "S" : "C")
                .put("user_type", userCategory == User.LicenceCategory.Safety ? "S" : "C");
        // activation_code is added only when given, so the field is absent rather than empty.
        if (activationCode != null)
            params.put("activation_code", activationCode);
        sendRequest(requestIndex, null, context, BASE_URL + "register", params);
    }

    public void sendLog(int requestCode, Object guidLocal, Context context, int category, Date date, String message, String guid) throws JSONException {
        // guidLocal travels as the requestObject, so the listener gets back the id of the pending
        // entry this reply belongs to. sendLog and sendTrace differ only in the path.
        sendRequest(requestCode, guidLocal, context, BASE_URL + "log", entry(category, date, message, guid));
    }

    public void sendTrace(int requestCode, Object guidLocal, Context context, int category, Date date, String message, String guid) throws JSONException {
        sendRequest(requestCode, guidLocal, context, BASE_URL + "trace", entry(category, date, message, guid));
    }

    private static JSONObject entry(int category, Date date, String message, String guid) throws JSONException {
        // The date is sent as epoch milliseconds. A null date throws NullPointerException before
        // anything is queued.
        return new JSONObject().put("category", category).put("date", date.getTime()).put("message", message).put("imei", guid);
    }

    /**
     * Posts params as a form; the reply reaches the listeners under url.
     */
    public void sendRequest(int requestIndex, Object requestObject, Context context, String url, JSONObject params) throws JSONException {
        final Map<String, String> form = new HashMap<>();
        // Each JSON value becomes a string: JSON null gives an empty string, and getString turns
        // numbers such as the log date into their decimal text.
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            form.put(key, params.isNull(key) ? "" : params.getString(key));
        }
        // A fresh SharedPrefsManager is made per request to read the current server, falling back
        // to BASE_URL when none is stored.
        String server = new SharedPrefsManager(context).preferences.getString(SERVER_KEY, BASE_URL);
        // Example: with server S stored, BASE_URL + "login" is posted to S + "login", while a URL
        // outside BASE_URL is posted unchanged.
        String address = url.startsWith(BASE_URL) ? server + url.substring(BASE_URL.length()) : url;
        // The queue keeps its own disk cache in the app cache directory and must be started before
        // its requests run; later calls skip this block.
        if (queue == null) {
            queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        // StringRequest takes the success listener first and the error listener second, so
        // RequestHolder receives the reply text and ResponseHolder the failure. Both keep url, not
        // the rewritten address.
        queue.add(new StringRequest(Request.Method.POST, address,
                new RequestHolder(this, requestIndex, requestObject, url, form),
                new ResponseHolder(this, requestIndex, requestObject, url, form)) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes the map returned here as the POST body.
                return form;
            }
        });
    }
}
