/*
 * Base of the SQLite exceptions; both constructors only delegate to e.
 */
package com.couchbase.lite.internal.database.sqlite.exception;

import com.couchbase.lite.internal.database.e;

public class SqliteException extends e {

    public SqliteException() { }
    public SqliteException(String name) { super(name); }
}
