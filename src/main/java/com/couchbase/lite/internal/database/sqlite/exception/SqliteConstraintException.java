/*
 * SqliteException subtype whose two constructors pass an optional message to the superclass.
 */
package com.couchbase.lite.internal.database.sqlite.exception;

public class SqliteConstraintException extends SqliteException {
    public SqliteConstraintException() { }
    public SqliteConstraintException(String name) { super(name); }
}
