/*
 * Opens WebSocket attempts to a list of gateway hosts and hands the first one that opens to a
 * GatewayCallback. A repeating task pulls hosts off the pending list, with at most two attempts in
 * flight, and each attempt has its own six-second abort timer. Transport events are moved onto the
 * executor, where the first open cancels retries, closes the other attempts and reports success. A
 * close or abort before that frees a slot for the next host, and failure is reported once no hosts
 * are pending and no attempts remain.
 */
package app.gateway;

import connection.GatewayCallback;

import com.voximplant.sdk.Voximplant;

import transport.Transport;
import transport.TransportListener;
import transport.WebSocketTransport;

import okhttp3.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import log.Logger;

class GatewayConnector implements TransportListener {

    private final List<String> pendingHosts = new ArrayList<>();
    /**
     * In-flight attempts mapped to their abort timers; emptied when one is selected or on stop.
     */
    private final Map<Transport, ScheduledFuture<?>> transports = new HashMap<>();
    private final ScheduledExecutorService executor;
    /**
     * Set by the first open and never reset, so later opens are only logged.
     */
    private boolean selected;
    private GatewayCallback listener;
    private Runnable startTask;
    private ScheduledFuture<?> retryTask = null;

    GatewayConnector(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    private void onClose(Transport transport, String reason) {
        Logger.info("GWConnector: onClose: " + Integer.toHexString(transport.hashCode()));

        // Before selection, a closed attempt frees a slot, so its timer is cancelled and the next
        // host is tried at once rather than on the next retry run.
        if (!selected) {
            ScheduledFuture<?> task = transports.remove(transport);
            if (task != null) {
                task.cancel(true);
            }
            executor.execute(startTask);
        }

        transport.setListener(null);
        // After selection the map is already empty, so a close of the selected transport also
        // reports failure when no hosts remain pending.
        if (pendingHosts.isEmpty() && transports.isEmpty()) {
            if (listener != null) {
                listener.onFailed(reason);
            }
        }
    }

    private void onOpen(Transport transport) {
        Logger.info("GWConnector: onOpen: " + Integer.toHexString(transport.hashCode()));
        if (!selected) {
            selected = true;
            cancelRetry();
            // Every abort timer is cancelled, the winner's included, so the selected transport is
            // not aborted six seconds after opening; only the others are closed and detached.
            for (Map.Entry<Transport, ScheduledFuture<?>> pair : transports.entrySet()) {
                pair.getValue().cancel(true);
                if (pair.getKey() != transport) {
                    Logger.info("GWConnector: onOpen: closing transport: " + Integer.toHexString(pair.getKey().hashCode()));
                    pair.getKey().close(1000);
                    pair.getKey().setListener(null);
                }
            }
            transports.clear();

            if (listener != null) {
                listener.onConnected(transport);
            }
        } else {
            Logger.info("GWConnector: onOpen: transport is already selected");
        }
    }

    @Override
    public void onTransportClosed(Transport transport, String reason) {
        executor.execute(() -> onClose(transport, reason));
    }

    @Override
    public void onTransportOpened(Transport transport) {
        executor.execute(() -> onOpen(transport));
    }

    private void abortTransport(Transport transport) {
        transport.close(1000);
        transport.setListener(null);
        transports.remove(transport);

        // Unlike onClose this does not start the next host itself; the periodic retry task picks
        // it up on its next run.
        if (pendingHosts.isEmpty() && transports.isEmpty()) {
            if (listener != null) {
                listener.onFailed("Internal error");
            }
        }
    }

    // At most two transports are attempted at the same time.
    private void tryConnect(String clientId, String clientPlatform, String clientVersion) {
        // With hosts a, b and c, the first run opens a, the run three seconds later opens b, and
        // later runs return here until an attempt ends.
        if (pendingHosts.isEmpty() || transports.size() >= 2) {
            return;
        }

        String host = pendingHosts.remove(0);
        String url = "wss://" + host + "/platform?"
                + "version=5&referrer=platform"
                + "&client=" + clientId + "&video=true"
                + "&client_platform=" + clientPlatform
                + "&im_version=2&client_version=" + clientVersion;
        Request request = new Request.Builder().url(url).build();
        Transport transport = new WebSocketTransport("gw");
        transport.setListener(this);

        Logger.info("GWConnector: start: created transport: " + Integer.toHexString(transport.hashCode()) + ", for: " + host);

        transport.open(request);
        ScheduledFuture<?> task = executor.schedule(() -> abortTransport(transport), 6000, TimeUnit.MILLISECONDS);
        transports.put(transport, task);
    }

    void start(List<String> hosts, String clientId, boolean isHuawei, GatewayCallback listener) {
        pendingHosts.addAll(hosts);
        this.listener = listener;
        String sdkVersion = "android-2.34.0";
        // A sub-version such as abc-1.2.3 gives android-2.34.0_abc-1.2.3; anything else leaves the
        // base version.
        if (Voximplant.subVersion != null && Voximplant.subVersion.matches("^[a-z]+-(\\d{1,3}\\.){2}\\d{1,3}$")) {
            sdkVersion = sdkVersion.concat("_").concat(Voximplant.subVersion);
        }
        String platform = isHuawei ? "huawei" : "android";
        Logger.info("GWConnector: start: version: " + sdkVersion);

        // A separate variable is needed because sdkVersion is reassigned and so cannot be captured
        // by the lambda.
        String clientVersion = sdkVersion;
        startTask = () -> tryConnect(clientId, platform, clientVersion);
        // Runs at once, then three seconds after each run ends, until onOpen or stop cancels it.
        retryTask = executor.scheduleWithFixedDelay(startTask, 0, 3000, TimeUnit.MILLISECONDS);
    }

    private void cancelRetry() {
        if (retryTask != null) {
            retryTask.cancel(true);
            retryTask = null;
        }
    }

    void stop() {
        Logger.info("GWConnector: stop");
        cancelRetry();
        for (Map.Entry<Transport, ScheduledFuture<?>> pair : transports.entrySet()) {
            pair.getValue().cancel(true);
            pair.getKey().close(1000);
            pair.getKey().setListener(null);
        }
        transports.clear();
        // With the listener cleared, callbacks already queued on the executor can no longer report
        // success or failure.
        listener = null;
    }
}
