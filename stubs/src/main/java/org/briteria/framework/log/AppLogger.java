/*
 * Stand-in for the application framework's logger (org.briteria.framework.log.AppLogger), which no registry
 * serves. It writes through java.util.logging; "{}" in a message takes the next argument, and a Throwable left
 * over is logged with its stack trace.
 */
package org.briteria.framework.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class AppLogger {

    private final Logger logger;

    private AppLogger(Class<?> clazz) {
        this.logger = Logger.getLogger(clazz.getName());
    }

    public static AppLogger getInstance(Class<?> clazz) {
        return new AppLogger(clazz);
    }

    public void error(String format, Object... args) {
        log(Level.SEVERE, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, format, args);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void debug(String format, Object... args) {
        log(Level.FINE, format, args);
    }

    private void log(Level level, String format, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder message = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0 && used < args.length) {
            message.append(format, from, at).append(args[used++]);
            from = at + 2;
        }
        message.append(format.substring(from));
        Throwable thrown = args.length > used && args[args.length - 1] instanceof Throwable
            ? (Throwable) args[args.length - 1] : null;
        logger.log(level, message.toString(), thrown);
    }
}
