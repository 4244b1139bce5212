package app.bt.contract;

import java.io.IOException;

/**
 * A serial link that text can be written to.
 */
public interface SocketStream {
    void writeString(String data) throws IOException;
}
