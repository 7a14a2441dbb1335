/* Stand-in for the spatial library's Logger (the real library cannot be had): writes to
 * System.err only when the system property standin.log is "true", otherwise stays silent. */
package oracle.spatial.util;

public class Logger {

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void warn(Object message) {
        log("WARN", message);
    }

    public void debug(Object message) {
        log("DEBUG", message);
    }

    private void log(String level, Object message) {
        if (Boolean.getBoolean("standin.log")) {
            System.err.println(level + " " + name + ": " + message);
        }
    }
}
