/*
 * Adapter that renders every row as the no_items layout, ignoring position, recycled view and item
 * data; the item resource id is only handed to ArrayAdapter.
 */
package com.zentaro.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zentaro.main.R;

public class NoItemAdapter extends ArrayAdapter<String> {
    Activity activity;

    int textViewResId;

    public NoItemAdapter(Activity activity, int itemResourceId) {
        super(activity, itemResourceId);
        this.activity = activity;
        this.textViewResId = itemResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = activity.getLayoutInflater().inflate(R.layout.no_items, null);
        return v;
    }
}
