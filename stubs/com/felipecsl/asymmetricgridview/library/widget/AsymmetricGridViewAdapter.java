// Stand-in for AsymmetricGridView 1.x's adapter: fills rows with items by column span and asks getActualView for each item's view.
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;
import java.util.ArrayList;
import java.util.List;

public abstract class AsymmetricGridViewAdapter<T extends AsymmetricItem> extends BaseAdapter {
    private final Context context;
    private final AsymmetricGridView listView;
    private final List<T> items;
    private final List<int[]> rows = new ArrayList<>(); // first item index, item count
    private Integer insetsColor;
    private int lineSpacing, spacing;

    public AsymmetricGridViewAdapter(Context context, AsymmetricGridView listView, List<T> items) {
        this.context = context;
        this.listView = listView;
        this.items = new ArrayList<>(items);
        layoutRows();
    }

    public abstract View getActualView(int position, View convertView, ViewGroup parent);

    public int getItemCount() { return items.size(); }

    @Override
    public T getItem(int position) { return items.get(position); }

    public void setItems(List<T> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /** Background colour between items, the gap under each row and the gap between items. */
    public void setInsets(Integer color, int lineSpacing, int spacing) {
        insetsColor = color;
        this.lineSpacing = lineSpacing;
        this.spacing = spacing;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        layoutRows();
        super.notifyDataSetChanged();
    }

    private void layoutRows() {
        rows.clear();
        int columns = Math.max(1, listView.getNumColumns()), start = 0, used = 0;
        for (int i = 0; i < items.size(); i++) {
            int span = Math.min(columns, Math.max(1, items.get(i).getColumnSpan()));
            if (used + span > columns) { rows.add(new int[]{start, i - start}); start = i; used = 0; }
            used += span;
        }
        if (start < items.size()) rows.add(new int[]{start, items.size() - start});
    }

    @Override
    public int getCount() { return rows.size(); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setWeightSum(Math.max(1, listView.getNumColumns()));
        row.setPadding(spacing, 0, spacing, lineSpacing);
        if (insetsColor != null) row.setBackgroundColor(insetsColor);
        int[] r = rows.get(position);
        for (int i = 0; i < r[1]; i++) {
            View old = i < row.getChildCount() ? row.getChildAt(i) : null;
            View child = getActualView(r[0] + i, old, row);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Math.min(row.getWeightSum(), Math.max(1, items.get(r[0] + i).getColumnSpan())));
            lp.leftMargin = i > 0 ? spacing : 0;
            if (child != old) {
                if (old != null) row.removeViewAt(i);
                if (child.getParent() instanceof ViewGroup) ((ViewGroup) child.getParent()).removeView(child);
                row.addView(child, i, lp);
            } else {
                child.setLayoutParams(lp);
            }
        }
        while (row.getChildCount() > r[1]) row.removeViewAt(row.getChildCount() - 1);
        return row;
    }
}
