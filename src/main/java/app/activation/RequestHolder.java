package app.activation;

import android.util.Log;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the values passed in. The payload and params references are stored as given.
 */
public final class RequestHolder implements Response.Listener<String> {
    public final int code;
    public final Object payload;
    public final Map params;
    public final String label;
    public final HttpComManager manager;

    public RequestHolder(HttpComManager manager, int code, Object payload, String label, Map params) {
        this.manager = manager;
        this.code = code;
        this.payload = payload;
        this.label = label;
        this.params = params;
    }

    /**
     * Turns the reply into a LicenceInfo for every listener; a reply that is not one is an error.
     */
    @Override
    public void onResponse(String response) {
        HttpComManager.LicenceInfo info;
        try {
            info = HttpComManager.LicenceInfo.fromJSON(new JSONObject(response));
        } catch (Exception e) {
            Log.e("HttpComManager", "onResponse - " + label, e);
            for (HttpComManager.ResponseListener l : manager.listeners)
                l.onError(code, payload, label, params, e, response);
            return;
        }
        for (HttpComManager.ResponseListener l : manager.listeners)
            l.onLicence(code, payload, label, info);
    }
}
