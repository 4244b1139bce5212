package app.activation;

import java.util.Map;

/**
 * Holds the values passed in. The payload and params references are stored as given.
 */
public final class ResponseHolder implements c.a.c.p.a_2 {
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
}
