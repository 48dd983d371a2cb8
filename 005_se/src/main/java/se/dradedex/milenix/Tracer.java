package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Records what the user does, one line per event, in trace.log of the user's config folder, to
 * help find out what led up to a problem. Nothing is sent anywhere.
 */
public class Tracer {

    private static final int LIMIT_BYTES = 1024 * 1024;
    private static Tracer instance;

    private final Logger log = Logger.getLogger("milenix.trace");

    private Tracer() {
        log.setUseParentHandlers(false);
        log.setLevel(Level.INFO);
        File file = new File(MiniConfig.getMiniConfig().configDir, "trace.log");
        try {
            file.getParentFile().mkdirs();
            FileHandler handler = new FileHandler(file.getPath(), LIMIT_BYTES, 1, true);
            handler.setFormatter(new SimpleFormatter() {
                @Override
                public String format(LogRecord r) {
                    String line = String.format("%1$tF %1$tT %2$s%n", r.getMillis(), r.getMessage());
                    if (r.getThrown() != null) {
                        java.io.StringWriter sw = new java.io.StringWriter();
                        r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
                        line += sw;
                    }
                    return line;
                }
            });
            log.addHandler(handler);
        } catch (IOException | SecurityException ex) {
            System.err.println("No usage trace: " + ex);
        }
    }

    public static synchronized Tracer getInstance() {
        if (instance == null) {
            instance = new Tracer();
        }
        return instance;
    }

    /**
     * Records an event with its details, e.g. trace("make album", "skin:Tiger"). A Throwable
     * among the details is recorded with its stack trace.
     */
    public void trace(String event, Object... details) {
        StringBuilder sb = new StringBuilder(event);
        Throwable thrown = null;
        for (Object d : details) {
            if (d instanceof Throwable && thrown == null) {
                thrown = (Throwable) d;
            }
            sb.append(" | ").append(d);
        }
        log.log(Level.INFO, sb.toString(), thrown);
    }
}
