/*
 * Logging interface with one method per severity; each takes a domain tag, and error also takes a
 * throwable.
 */
package com.couchbase.lite.internal.database.log;

public interface DbLogger {
    void debug(String domain, String message);
    void info(String domain, String message);
    void warning(String domain, String message);
    void severe(String domain, String message);
    void error(String domain, String message, Throwable error);
}
