package app.activation;

import android.util.Log;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

/**
 * Takes the reply of one request, with the request index, object, URL and posted params it was
 * sent with. The requestObject and params references are stored as given.
 */
public final class RequestHolder implements Response.Listener<String> {
    public final int requestIndex;
    public final Object requestObject;
    public final Map params;
    public final String url;
    public final HttpComManager manager;

    public RequestHolder(HttpComManager manager, int requestIndex, Object requestObject, String url, Map params) {
        this.manager = manager;
        this.requestIndex = requestIndex;
        this.requestObject = requestObject;
        this.url = url;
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
            Log.e("HttpComManager", "onResponse - " + url, e);
            for (HttpComManager.ResponseListener l : manager.listeners)
                l.onError(requestIndex, requestObject, url, params, e, response);
            return;
        }
        for (HttpComManager.ResponseListener l : manager.listeners)
            l.onLicence(requestIndex, requestObject, url, info);
    }
}
