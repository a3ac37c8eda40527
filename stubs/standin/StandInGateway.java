package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the gateway servers, which can't be had here: a WebSocket server over TLS on a
 * loopback port. It accepts the upgrade on /platform, prints each request's path and query, and
 * keeps the socket open until the client closes it. Its certificate, in stubs/gateway.p12, is for
 * localhost and 127.0.0.1; clients trust it through javax.net.ssl.trustStore.
 */
public class StandInGateway {

    private static final char[] PASSWORD = "changeit".toCharArray();

    public static MockWebServer start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/gateway.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        MockWebServer server = new MockWebServer();
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                System.out.println("stand-in gateway: " + request.getPath());
                if (!request.getRequestUrl().encodedPath().equals("/platform")) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(code, null);
                    }
                });
            }
        });
        server.start(port);
        return server;
    }

    public static void main(String[] args) throws Exception {
        MockWebServer server = start(Integer.parseInt(args[0]));
        System.out.println("stand-in gateway: listening on wss://localhost:" + server.getPort() + "/platform");
    }
}
