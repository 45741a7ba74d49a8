// Stand-in for AsymmetricGridView 1.x's AsymmetricItem: an item that spans one or more columns.
package com.felipecsl.asymmetricgridview.library.model;

public interface AsymmetricItem {
    int getColumnSpan();
}
