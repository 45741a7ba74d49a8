// Stand-in for Couchbase Lite 1.x's ManagerOptions (read-only flag).
package com.couchbase.lite;

public class ManagerOptions {
    final boolean readOnly;
    ManagerOptions(boolean readOnly) { this.readOnly = readOnly; }
}
