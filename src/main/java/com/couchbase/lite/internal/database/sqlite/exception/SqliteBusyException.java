/*
 * SqliteException subtype with no members, so callers can catch this case separately.
 */
package com.couchbase.lite.internal.database.sqlite.exception;

public class SqliteBusyException extends SqliteException { }
