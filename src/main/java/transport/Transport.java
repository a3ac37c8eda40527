/*
 * A connection opened from an OkHttp Request, closed with a code, and reporting through one
 * listener.
 */
package transport;

import okhttp3.Request;

public interface Transport {

    void open(Request request);

    void close(int code);

    void setListener(TransportListener listener);
}
