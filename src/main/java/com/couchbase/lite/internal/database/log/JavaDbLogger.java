/*
 * Implements DbLogger on java.util.logging. Every call prefixes the message with its domain and a
 * colon, then sends it to one shared static logger. Debug maps to fine, while both severe and
 * error map to severe.
 */
package com.couchbase.lite.internal.database.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaDbLogger implements DbLogger {
    private final static Logger logger = Logger.getLogger("com.couchbase.lite.database");
    static {
        // Opens the logger to every level, so fine messages from debug are not dropped at the
        // logger itself.
        logger.setLevel(Level.ALL);
    }

    @Override
    public void debug(String domain, String message) {
        logger.fine(domain + ": " + message);
    }

    @Override
    public void info(String domain, String message) {
        logger.info(domain + ": " + message);
    }

    @Override
    public void warning(String domain, String message) {
        logger.warning(domain + ": " + message);
    }

    @Override
    public void severe(String domain, String message) {
        logger.severe(domain + ": " + message);
    }

    @Override
    public void error(String domain, String message, Throwable error) {
        logger.severe(domain + ": " + message + "\n" + stackTraceOf(error));
    }

    private static String stackTraceOf(Throwable e) {
        // A null throwable yields an empty trace, so error then logs the message followed by a
        // bare newline.
        if (e == null) { return ""; }
        StringWriter s = new StringWriter();
        PrintWriter pw = new PrintWriter(s);
        e.printStackTrace(pw);
        return s.toString();
    }
}
