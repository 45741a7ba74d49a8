// Stand-in for Couchbase Lite 1.x's SQLite-layer base exception (kept under its obfuscated name, the only one the code gives).
package com.couchbase.lite.internal.database;

public class e extends RuntimeException {
    public e() { }
    public e(String message) { super(message); }
}
