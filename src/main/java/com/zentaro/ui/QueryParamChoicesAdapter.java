/*
 * Renders a list of QueryParamChoice rows, each showing the choice text and a mark view that is
 * visible only while that choice is selected. Selection state lives on the choice objects
 * themselves. Both mutators, checkItem for single selection and toggleChecked for independent
 * toggling, change that state and then call notifyDataSetChanged so that getView redraws every
 * mark.
 */
package com.zentaro.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentaro.datamodel.QueryParamChoice;
import com.zentaro.main.R;

import java.util.List;

public class QueryParamChoicesAdapter extends ArrayAdapter<QueryParamChoice> {
	static class ViewHolder {

		public TextView tvText;
		public TextView tvMark;
	}

	private final Activity activity;
	private final List<QueryParamChoice> choices;

	public QueryParamChoicesAdapter(Activity activity, List<QueryParamChoice> majorSubCategories) {
		super(activity, R.layout.filter_value_row, majorSubCategories);

		this.activity = activity;
		this.choices = majorSubCategories;

	}

	/**
	 * Single selection that can be undone: tapping the selected item clears it and leaves nothing
	 * selected, while tapping another item clears all items first. Example: with A selected,
	 * checkItem(1) turns A off and B on, and checkItem(1) again leaves none selected.
	 */
	public void checkItem(int pos) {
		if (choices.get(pos).selected)
			choices.get(pos).selected = false;
		else {
			for (QueryParamChoice choice : choices)
				choice.selected = false;
			choices.get(pos).selected = true;
		}
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.filter_value_row, null);
			// Configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvText = (TextView) rowView.findViewById(R.id.tvText);
			viewHolder.tvMark = (TextView) rowView.findViewById(R.id.tvMark);

			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();

		QueryParamChoice choice = choices.get(position);
		holder.tvText.setText(choice.text);
		// Both branches are needed because a recycled row keeps the previous item's visibility.
		// INVISIBLE keeps the mark's space, so the text does not shift.
		if (choice.selected)
			holder.tvMark.setVisibility(View.VISIBLE);
		else
			holder.tvMark.setVisibility(View.INVISIBLE);

		return rowView;
	}

	/**
	 * Flips only this item and leaves the others alone, so several choices can be selected at
	 * once. It reads through getItem rather than the choices field.
	 */
	public void toggleChecked(int position) {
		getItem(position).selected = !getItem(position).selected;
		notifyDataSetChanged();
	}

}
