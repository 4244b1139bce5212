package app.activation;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

/**
 * Takes the failure of one request, with the request index, object, URL and posted params it was
 * sent with. The requestObject and params references are stored as given.
 */
public final class ResponseHolder implements Response.ErrorListener {
    public final HttpComManager manager;
    public final int requestIndex;
    public final Object requestObject;
    public final String url;
    public final Map params;

    public ResponseHolder(HttpComManager manager, int requestIndex, Object requestObject, String url, Map params) {
        this.manager = manager;
        this.requestIndex = requestIndex;
        this.requestObject = requestObject;
        this.url = url;
        this.params = params;
    }

    /**
     * No connection reaches the listeners as onConnectionDisabled, any other failure as onError.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        String body = error.networkResponse == null ? null : new String(error.networkResponse.data);
        for (HttpComManager.ResponseListener l : manager.listeners) {
            if (error instanceof NoConnectionError)
                l.onConnectionDisabled(requestIndex, requestObject, url, params);
            else
                l.onError(requestIndex, requestObject, url, params, error, body);
        }
    }
}
