/*
 * Runs the gateway connector or the reconnector from the command line on one scheduled executor
 * and blocks until the callback reports. Both callback methods complete the same future, so main
 * prints whichever result comes first, then runs stop on the executor and waits for it before
 * exiting.
 */
package app.gateway;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import connection.GatewayCallback;
import transport.Transport;

/**
 * The gateway library as its caller starts it: "connect HOST..." races the hosts, and
 * "reconnect HOST SESSION_ID" reconnects to one host with a session id. Prints the result and exits.
 */
public class GatewayExample {

    public static void main(String[] args) throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        CompletableFuture<String> result = new CompletableFuture<>();
        GatewayCallback callback = new GatewayCallback() {
            @Override
            public void onConnected(Transport transport) {
                result.complete("connected: " + transport);
            }

            @Override
            public void onFailed(String reason) {
                result.complete("failed: " + reason);
            }
        };
        Runnable stop;
        // args[0] picks the mode, so running with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        if (args[0].equals("connect")) {
            GatewayConnector connector = new GatewayConnector(executor);
            // Both start and the later stop run on the executor's single thread, so they never
            // overlap.
            executor.execute(() -> connector.start(Arrays.asList(args).subList(1, args.length), "example", false, callback));
            stop = connector::stop;
        } else {
            // The arguments are HOST then SESSION_ID, but the constructor takes the session id
            // first.
            GatewayReconnector reconnector = new GatewayReconnector(args[2], args[1], executor);
            executor.execute(() -> reconnector.start(false, "example", callback));
            stop = reconnector::stop;
        }
        System.out.println(result.get());
        // Waiting on the submitted stop lets it finish before System.exit, which is needed because
        // the executor's thread is not a daemon and would otherwise keep the JVM running.
        executor.submit(stop).get();
        System.exit(0);
    }
}
