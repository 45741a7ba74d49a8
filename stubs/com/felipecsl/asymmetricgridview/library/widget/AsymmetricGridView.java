// Stand-in for AsymmetricGridView 1.x's grid: a ListView whose rows hold items of different column spans.
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AsymmetricGridView extends ListView {
    private int requestedColumnWidth, requestedHorizontalSpacing, numColumns = 2;
    private AsymmetricGridViewAdapter<?> gridAdapter;

    public AsymmetricGridView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setRequestedColumnWidth(int width) { requestedColumnWidth = width; updateColumns(getWidth()); }
    public void setRequestedHorizontalSpacing(int spacing) { requestedHorizontalSpacing = spacing; updateColumns(getWidth()); }
    public int getNumColumns() { return numColumns; }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter is accepted here and shown as a plain list, while the library's
        // setAdapter throws UnsupportedOperationException for an adapter that is not an
        // AsymmetricGridViewAdapter.
        gridAdapter = adapter instanceof AsymmetricGridViewAdapter ? (AsymmetricGridViewAdapter<?>) adapter : null;
        super.setAdapter(adapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateColumns(w);
    }

    private void updateColumns(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        int columns = numColumns;
        if (requestedColumnWidth > 0 && available > 0) {
            columns = Math.max(1, (available + requestedHorizontalSpacing) / (requestedColumnWidth + requestedHorizontalSpacing));
        }
        if (columns != numColumns) {
            numColumns = columns;
            if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
        }
    }
}
