/*
 * Wraps one OkHttp WebSocket per instance, with open starting the connection on a client shared by
 * all instances. OkHttp's callbacks record that the socket opened and forward the open or the end
 * to the listener. A clean close and a failure both end in onTransportClosed, with the close
 * reason or the exception message.
 */
package transport;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A Transport over an OkHttp WebSocket. Each event reads the listener once and skips a null one, so
 * the listener can be detached at any time.
 */
public class WebSocketTransport extends WebSocketListener implements Transport {

    /**
     * One client serves every transport, so all of them share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final String name;
    private volatile TransportListener listener;
    /**
     * Written in onOpen on an OkHttp thread and read by close on the caller's thread, hence
     * volatile.
     */
    private volatile boolean opened;
    /**
     * This field is set only by open, so close must come after open.
     */
    private WebSocket webSocket;

    public WebSocketTransport(String name) {
        this.name = name;
    }

    @Override
    public void open(Request request) {
        webSocket = client.newWebSocket(request, this);
    }

    @Override
    public void close(int code) {
        // A socket that is still connecting is given up; an open one is closed with the code.
        if (opened) {
            webSocket.close(code, null);
        } else {
            webSocket.cancel();
        }
    }

    @Override
    public void setListener(TransportListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        opened = true;
        TransportListener listener = this.listener;
        if (listener != null) {
            listener.onTransportOpened(this);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the peer's close with the same code so the close handshake completes and
        // onClosed follows.
        webSocket.close(code, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        closed(reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // Throwable.getMessage can be null, so the listener may get a null reason.
        closed(t.getMessage());
    }

    private void closed(String reason) {
        TransportListener listener = this.listener;
        if (listener != null) {
            listener.onTransportClosed(this, reason);
        }
    }

    @Override
    public String toString() {
        // The name plus the identity hash, which tells apart two transports with the same name.
        return name + "@" + Integer.toHexString(hashCode());
    }
}
