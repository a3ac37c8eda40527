/*
 * Static wrappers that forward to the JDK logger named "app", the same logger AppLog writes to.
 */
package log;

public class Logger {

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("app");

    public static void info(String message) {
        LOG.info(message);
    }

    public static void warning(String message) {
        LOG.warning(message);
    }
}
