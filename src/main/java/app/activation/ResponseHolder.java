package app.activation;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

/**
 * Holds the values passed in. The payload and params references are stored as given.
 */
public final class ResponseHolder implements Response.ErrorListener {
    public final HttpComManager manager;
    public final int code;
    public final Object payload;
    public final String label;
    public final Map params;

    public ResponseHolder(HttpComManager manager, int code, Object payload, String label, Map params) {
        this.manager = manager;
        this.code = code;
        this.payload = payload;
        this.label = label;
        this.params = params;
    }

    /**
     * No connection reaches the listeners as onSuccess, any other failure as onError.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        String body = error.networkResponse == null ? null : new String(error.networkResponse.data);
        for (HttpComManager.ResponseListener l : manager.listeners) {
            if (error instanceof NoConnectionError)
                l.onSuccess(code, payload, label, params);
            else
                l.onError(code, payload, label, params, error, body);
        }
    }
}
