/*
 * GatewayTest expects one of these calls per attempt and none after stop.
 */
package connection;

import transport.Transport;

/**
 * Result of a gateway connect or reconnect: the transport that opened, or why none did.
 */
public interface GatewayCallback {

    void onConnected(Transport transport);

    void onFailed(String reason);
}
