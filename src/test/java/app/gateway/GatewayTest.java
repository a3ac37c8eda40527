/*
 * Drives GatewayConnector and GatewayReconnector against a local TLS WebSocket server, started
 * fresh on a free port for each test, and against raw TCP hosts that never answer. Every callback
 * lands in one queue, and a poll that times out stands for "no callback". Connects start and stop
 * on one shared single-thread executor, as GatewayExample does; the reconnect tests start on the
 * test thread instead. The assertions cover the query string each connect sends, and that a stop
 * or an exhausted reconnect reports nothing later.
 */
package app.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.voximplant.sdk.Voximplant;

import connection.GatewayCallback;
import okhttp3.mockwebserver.MockWebServer;
import standin.StandInGateway;
import transport.Transport;

class GatewayTest {

    /**
     * With a single thread, the start and stop tasks queued here run one after another.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Calls calls = new Calls();
    private MockWebServer gateway;

    @BeforeEach
    void startGateway() throws Exception {
        // Port 0 picks a free port, which gatewayHost reads back through getPort.
        gateway = StandInGateway.start(0);
    }

    // The executor stays up: transports still open when a test ends report their close to it.
    @AfterEach
    void stopGateway() throws Exception {
        gateway.shutdown();
        // subVersion is static, so a value one test sets would leak into the next.
        Voximplant.subVersion = null;
    }

    /** Every callback in order: the connected transport, or "failed: " and the reason. */
    private static class Calls implements GatewayCallback {
        /**
         * An unbounded queue, so add never blocks the thread that delivers a callback.
         */
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        @Override
        public void onConnected(Transport transport) {
            results.add(transport);
        }

        @Override
        public void onFailed(String reason) {
            results.add("failed: " + reason);
        }

        Object next(long seconds) throws InterruptedException {
            // Returns null once the timeout passes with nothing queued, which several tests
            // assert.
            return results.poll(seconds, TimeUnit.SECONDS);
        }
    }

    /** A host that accepts connections and never answers; with drop it closes each one at once. */
    private static ServerSocket silentHost(boolean drop, AtomicInteger accepted) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                // Accepts until the try-with-resources in the test closes the server, which makes
                // accept throw and ends the thread.
                while (true) {
                    Socket socket = server.accept();
                    accepted.incrementAndGet();
                    if (drop) {
                        // With drop set, each attempt sees its connection closed before any
                        // handshake, so it fails at once.
                        socket.close();
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        // As a daemon, a thread left blocked in accept never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private String gatewayHost() {
        return "localhost:" + gateway.getPort();
    }

    private GatewayConnector connect(boolean isHuawei, String... hosts) {
        GatewayConnector connector = new GatewayConnector(executor);
        executor.execute(() -> connector.start(List.of(hosts), "user", isHuawei, calls));
        return connector;
    }

    private String requestPath() throws InterruptedException {
        return gateway.takeRequest(5, TimeUnit.SECONDS).getPath();
    }

    @Test
    void connectTakesTheHostThatAnswersWhenAnotherRefuses() throws Exception {
        // Port 1 refuses the connection, so only the local gateway can answer.
        connect(false, "localhost:1", gatewayHost());

        assertInstanceOf(Transport.class, calls.next(10));
        // Only the prefix is pinned here; clientVersionAndPlatform checks the end of the same
        // query.
        assertTrue(requestPath().startsWith("/platform?version=5&referrer=platform&client=user&video=true"));
    }

    @Test
    void connectFailsWhenEveryHostRefuses() throws Exception {
        connect(false, "localhost:1", "localhost:1");

        // Both hosts fail, yet exactly one failure is expected, and the null after it shows there
        // is no second report.
        assertTrue(calls.next(10).toString().startsWith("failed: "));
        assertNull(calls.next(1));
    }

    @Test
    void reconnectSendsTheSessionId() throws Exception {
        new GatewayReconnector("abc123", gatewayHost(), executor).start(false, "user", calls);

        assertInstanceOf(Transport.class, calls.next(10));
        // The session id is expected as the last query parameter.
        assertTrue(requestPath().endsWith("&id=abc123"));
    }

    @Test
    void stoppedConnectCallsBackNoMore() throws Exception {
        AtomicInteger accepted = new AtomicInteger();
        try (ServerSocket host = silentHost(false, accepted)) {
            GatewayConnector connector = connect(false, "localhost:" + host.getLocalPort());
            // Waits until the connection is accepted, so stop lands while the handshake is pending
            // on a host that never answers.
            while (accepted.get() == 0) {
                Thread.sleep(10);
            }
            executor.execute(connector::stop);

            // Two quiet seconds count as no callback after stop.
            assertNull(calls.next(2));
        }
    }

    @Test
    void stoppedReconnectOpensNoFurtherTransport() throws Exception {
        AtomicInteger accepted = new AtomicInteger();
        try (ServerSocket host = silentHost(true, accepted)) {
            // Snapshotting the threads first makes the only new thread named "Timer-" the one the
            // constructor starts, which is java.util.Timer's naming; findFirst throws if none
            // appeared.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            GatewayReconnector reconnector = new GatewayReconnector("abc123", "localhost:" + host.getLocalPort(), executor);
            Thread deadline = Thread.getAllStackTraces().keySet().stream()
                    .filter(thread -> !before.contains(thread) && thread.getName().startsWith("Timer-"))
                    .findFirst().orElseThrow();
            reconnector.start(false, "user", calls);
            Thread.sleep(1000);
            executor.execute(reconnector::stop);
            // The first attempt is accepted within a second, and stop must cancel the retry that
            // would follow, so the count stays at 1 after 2.5 s more.
            Thread.sleep(2500);

            assertEquals(1, accepted.get());
            // The 30 s deadline goes with the stop, so it reports no failure later.
            assertFalse(deadline.isAlive());
        }
    }

    @Test
    void clientVersionAndPlatform() throws Exception {
        // With the platform flag set the query names another platform, and "name-1.2.3" is
        // appended after an underscore.
        Voximplant.subVersion = "name-1.2.3";
        connect(true, gatewayHost());
        // Each connect makes one request, and requestPath takes them in order.
        assertTrue(requestPath().endsWith("&client_platform=huawei&im_version=2&client_version=android-2.34.0_name-1.2.3"));

        // This shorter subVersion is expected to be left off entirely.
        Voximplant.subVersion = "name-1.2";
        connect(false, gatewayHost());
        assertTrue(requestPath().endsWith("&client_platform=android&im_version=2&client_version=android-2.34.0"));
    }

    @Test
    void reconnectFailsOnceItsAttemptsRunOut() throws Exception {
        AtomicInteger accepted = new AtomicInteger();
        try (ServerSocket host = silentHost(true, accepted)) {
            new GatewayReconnector("abc123", "localhost:" + host.getLocalPort(), executor).start(false, "user", calls);

            // The host drops each connection at once, so the reconnector is expected to make 15
            // attempts and then report a single failure well within 35 s.
            assertEquals("failed: Failed to reconnect", calls.next(35));
            assertEquals(15, accepted.get());
            // The overall 30 s deadline, which ends at about this time, must not report again.
            assertNull(calls.next(3));
        }
    }
}
