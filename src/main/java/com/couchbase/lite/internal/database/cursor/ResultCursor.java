package com.couchbase.lite.internal.database.cursor;

import java.io.Closeable;

/**
 * Read-only access to the rows of a query result.
 * <p>
 * Columns are addressed by index; the cursor only moves forward.
 */
public interface ResultCursor extends Closeable {
    /**
     * Closes the cursor.
     */
    @Override
    void close();

    /**
     * Move the cursor to the next row.
     *
     * @return whether the move succeeded.
     */
    boolean moveToNext();

    /**
     * Returns a value that indicates whether the cursor is past the end of the result set.
     *
     * @return <code>true</code> if the cursor is past the end of the result set
     */
    boolean isAfterLast();

    /**
     * Get the value of the given column as a String.
     *
     * @param columnIndex the index of the target column.
     * @return the value of that column, may be <code>null</code>
     */
    String getString(int columnIndex);

    /**
     * Returns the values for the requested column as a byte array.
     *
     * @param columnIndex the index of the target column.
     * @return the value of that column, may be <code>null</code>
     */
    byte[] getBlob(int columnIndex);
}
