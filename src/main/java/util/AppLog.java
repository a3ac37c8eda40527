/*
 * Writes to the same JDK "app" logger as log.Logger; debug logs at FINE, which the default INFO
 * level drops.
 */
package util;

import java.util.logging.Logger;

public class AppLog {

    private static final Logger LOG = Logger.getLogger("app");

    public static void warn(String message) {
        LOG.warning(message);
    }

    public static void debug(String message) {
        LOG.fine(message);
    }
}
