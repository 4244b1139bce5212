package app.activation;

import java.util.Map;

/**
 * Holds the values passed in. The payload and params references are stored as given.
 */
public final class RequestHolder implements c.a.c.p.b_2 {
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
}
