// Stand-in for Couchbase Lite 1.x's CouchbaseLiteException (unchecked here: the app catches it around calls that don't declare it).
package com.couchbase.lite;

public class CouchbaseLiteException extends RuntimeException {
    public CouchbaseLiteException(String message, Throwable cause) { super(message, cause); }
}
