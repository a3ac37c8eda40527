/*
 * Re-establishes a gateway session by opening WebSocket attempts to one fixed host, with the
 * session id in the URL. start makes the first attempt and arms a thirty-second Timer covering the
 * whole effort; each close schedules another attempt two seconds later until fifteen attempts have
 * been made. The first open cancels the deadline, resets the count and hands the transport to the
 * callback, after which this object no longer holds it. Running out of attempts or of time reports
 * failure.
 */
package app.gateway;

import connection.GatewayCallback;

import com.voximplant.sdk.Voximplant;

import transport.Transport;
import transport.TransportListener;
import transport.WebSocketTransport;

import okhttp3.Request;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import log.Logger;

class GatewayReconnector implements TransportListener {

    private final int maxAttempts = 15;
    private final int reconnectTimeoutMs = 30 * 1000;
    private final int retryDelayMs = 2000;
    private final String sessionId;
    private final String host;
    private final ScheduledExecutorService executor;
    /**
     * Timer.cancel is permanent, so start can run only once per instance; scheduling on a
     * cancelled Timer throws IllegalStateException.
     */
    private final Timer timer = new Timer();
    private Transport transport;
    /**
     * Counts connect calls since start or the last successful open; start's own attempt is the
     * first, so at most fourteen retries follow.
     */
    private int reconnectAttempts;
    private String client;
    private boolean useHuawei;
    private GatewayCallback listener;
    private ScheduledFuture<?> retryTask;

    GatewayReconnector(String sessionId, String host, ScheduledExecutorService executor) {
        this.sessionId = sessionId;
        this.host = host;
        this.executor = executor;
    }

    private Request buildRequest() {
        String platform = useHuawei ? "huawei" : "android";
        String sdkVersion = "android-2.34.0";
        if (Voximplant.subVersion != null && Voximplant.subVersion.matches("^[a-z]+-(\\d{1,3}\\.){2}\\d{1,3}$")) {
            sdkVersion = sdkVersion.concat("_").concat(Voximplant.subVersion);
        }
        String url = "wss://" + host + "/platform?"
                + "version=5&referrer=platform&client=" + client
                + "&video=true&client_platform=" + platform
                + "&im_version=2&client_version=" + sdkVersion
                + "&id=" + sessionId;
        return new Request.Builder().url(url).build();
    }

    private void reconnect() {
        connect(buildRequest());
    }

    @Override
    public void onTransportClosed(Transport transport, String reason) {
        executor.execute(() -> onClose(transport));
    }

    private void onClose(Transport transport) {
        // Transport events are moved onto the executor, so this state is only changed from tasks
        // it runs.
        Logger.info("GWReconnector: onClose: " + transport);

        if (this.transport != null) {
            this.transport.setListener(null);
            this.transport = null;
        }
        if (reconnectAttempts < maxAttempts) {

            retryTask = executor.schedule(this::reconnect,
                    retryDelayMs, TimeUnit.MILLISECONDS);
        } else {
            // Reached after fifteen attempts; the Timer is cancelled so the deadline does not
            // report a second failure.
            if (listener != null) {
                timer.cancel();
                listener.onFailed("Failed to reconnect");
            }
        }
    }

    @Override
    public void onTransportOpened(Transport transport) {
        executor.execute(() -> onOpen(transport));
    }

    private void onOpen(Transport transport) {
        Logger.info("GWReconnector: onOpen: " + transport);
        timer.cancel();
        // Detaching and forgetting the transport passes it to the listener, so a later stop no
        // longer closes it.
        this.transport.setListener(null);
        this.transport = null;
        reconnectAttempts = 0;
        if (listener != null) {
            listener.onConnected(transport);
        }
    }

    private void connect(Request request) {
        // Counted before opening, so an attempt that never opens still uses up one of the fifteen.
        reconnectAttempts++;
        transport = new WebSocketTransport("gw");
        transport.setListener(this);

        Logger.info("GWReconnector: reconnect: created transport: " + transport + ", for: " + host);

        transport.open(request);
    }

    void start(boolean isHuawei, String client, GatewayCallback listener) {
        Logger.info("GWReconnector: start");
        this.listener = listener;
        this.useHuawei = isHuawei;
        this.client = client;
        connect(buildRequest());
        // This is a deadline for all attempts together. The Timer thread hands it to the executor,
        // and it fails the reconnect even if attempts remain.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                executor.execute(() -> {
                    Logger.warning("GWReconnector: reconnect timeout");
                    // stop cancels any scheduled retry and closes the current attempt before the
                    // failure is reported.
                    GatewayReconnector.this.stop();
                    if (GatewayReconnector.this.listener != null) {
                        GatewayReconnector.this.listener.onFailed("Failed to reconnect");
                    }
                });
            }
        }, reconnectTimeoutMs);
    }

    void stop() {
        Logger.info("GWReconnector: stop");
        // Only the current attempt is closed; the listener is kept, and the Timer cannot be
        // rearmed afterwards.
        timer.cancel();
        if (retryTask != null) {
            retryTask.cancel(true);
            retryTask = null;
        }
        if (transport != null) {
            transport.setListener(null);
            transport.close(1000);
        }
    }
}
