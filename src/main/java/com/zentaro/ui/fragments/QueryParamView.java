/*
 * Dialog form that lists query parameters as rows showing each name and its selected values, and
 * reports whether the user chose to apply them. Callers set the list with setQueryParams, and a
 * listener, before showing it; onCreateDialog builds one row per parameter. Tapping a row opens a
 * QueryParamDialogFragment on that parameter, and when that dialog closes the row's value text is
 * rebuilt from the parameter's selected choices. Every close calls the listener, and isApplyFilter
 * tells whether the close came from the OK button.
 */
package com.zentaro.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaro.datamodel.QueryParam;
import com.zentaro.datamodel.QueryParamChoice;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class QueryParamView extends DialogFragment {
	private static final String TAG = "FiltersView";
	private LinearLayout formLayout;
	List<? extends QueryParam> queryParams;
	View dialogView;

	/**
	 * True only after the OK button is pressed; closing the dialog any other way leaves it false.
	 */
	private boolean applyFilter = false;
	
	private OnDismissListener onDismissListener; 
	
	
	/**
	 * Adds to form one clickable horizontal row for filter, with its name on the left and its
	 * selected values on the right.
	 */
	private void addFilter(Context parent, LinearLayout form, final QueryParam filter) {
		LinearLayout layout = new LinearLayout(parent);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(layoutParams);
		layout.setClickable(true);

		ArrayList<QueryParamChoice> choices = filter.choices;
		
		int horPading = parent.getResources().getDimensionPixelOffset(R.dimen.filter_hor_padding);
		int verPadding = parent.getResources().getDimensionPixelOffset(R.dimen.filter_ver_padding);
		
		final TextView filterText = new TextView(parent);
		filterText.setText(filter.name);
		filterText.setTextSize(18f);
		filterText.setPadding(horPading, verPadding, horPading, verPadding);
		// Weights 16 and 21 split the row's spare width between name and value, about 43% to 57%.
		filterText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16.0f));

		final TextView filterValue = new TextView(parent);
		filterValue.setText(getFilterSelectedValues(filter));
		filterValue.setTextColor(ResourceHelper.parseColor("0x222222").intValue());
		filterValue.setEllipsize(TextUtils.TruncateAt.END);
		// Long value lists are cut to one line ending in an ellipsis.
		filterValue.setMaxLines(1);
		filterValue.setTextSize(16f);
		filterValue.setPadding(horPading, verPadding, horPading, verPadding);
		filterValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 21.0f));
		filterValue.setGravity(Gravity.RIGHT);
		filterValue.setText(getFilterSelectedValues(filter));
		
		// addViews
		layout.addView(filterText);
		layout.addView(filterValue);

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The row opens a choice dialog on the same QueryParam object, and that dialog's
				// dismiss callback rewrites this row's value text from the object's selected
				// choices.
				QueryParamDialogFragment df = new QueryParamDialogFragment();
				df.setFilter(filter);
				df.show(getFragmentManager(), "tagSeleccion");
				df.setOnDismissListener(new QueryParamDialogFragment.OnDismissListener() {
					@Override
					public void onDismiss() {
						filterValue.setText(getFilterSelectedValues(filter));
					}
				});
			}
		});

		form.addView(layout);
	}
	

	/**
	 * Joins the text of each selected choice with commas, in list order and with no spaces, then
	 * removes the trailing comma. A selected, B not, C selected gives "A,C"; none selected gives
	 * an empty string.
	 */
	private String getFilterSelectedValues(QueryParam filter) {
		StringBuffer values = new StringBuffer("");
		ArrayList<QueryParamChoice> choices = filter.choices;
		for (int i = 0; i < choices.size(); i++) {
			if(choices.get(i).selected){
				values.append(choices.get(i).text);
				values.append(",");
			}
		}
		if(values.length() > 0){
			values.deleteCharAt(values.length() - 1);
		}
		return values.toString();
	}
	
	private void initQueryParams(Context parent) {
		// With no list set, the form has no rows.
		if (queryParams != null) {
			for (QueryParam queryParam : queryParams) {
				addFilter(parent, formLayout, queryParam);
			}
		}
	}

	public boolean isApplyFilter() {
		return applyFilter;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.filters_form, null);
		formLayout = (LinearLayout) dialogView.findViewById(R.id.llFilters);

		TextView tvOk = (TextView) dialogView.findViewById(R.id.tvOk);
		tvOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records the apply before dismissing, so the dismiss listener already sees
				// isApplyFilter as true.
				setApplyFilter(true);
				dismiss();
			}
		});
		ResourceHelper.singleton().updateTextTranslation(tvOk, "applyFiltersKey");
		initQueryParams(getActivity());
		
		builder.setTitle(ResourceHelper.singleton().optI18nString("filtersKey", "Filters"));
		builder.setView(dialogView);
		return builder.create();
	}

	public void setApplyFilter(boolean applyFilter) {
		this.applyFilter = applyFilter;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every close, by OK or otherwise; the listener tells the two apart with
		// isApplyFilter.
		if(onDismissListener != null){
			onDismissListener.onDismiss();
		}
	}

	public void setOnDismissListener(OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	public void setQueryParams(List<? extends QueryParam> queryParams) {
		this.queryParams = queryParams;
	}

	public static interface OnDismissListener {
		public void onDismiss();
	}

	

}
