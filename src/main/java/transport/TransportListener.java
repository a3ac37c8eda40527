/*
 * WebSocketTransport calls these from OkHttp's callback threads and passes itself as the
 * transport.
 */
package transport;

public interface TransportListener {

    void onTransportOpened(Transport transport);

    void onTransportClosed(Transport transport, String reason);
}
