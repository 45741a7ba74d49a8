/*
 * Dialog listing the choices of one QueryParam, opened with setFilter called before show. For type
 * "single", a tap checks that choice and closes the dialog. For any other type, taps toggle
 * choices and the Done button closes it. Closing notifies the listener given to
 * setOnDismissListener.
 */
package com.zentaro.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.datamodel.QueryParam;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.ui.QueryParamChoicesAdapter;

public class QueryParamDialogFragment extends DialogFragment {
	/**
	 * The query parameter being edited; it must be set before the dialog is created, since
	 * onCreateDialog reads its choices, type and name.
	 */
	QueryParam filter;
	private OnDismissListener onDismissListener;
	
	public QueryParam getFilter() {
		return filter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the framework (a rotation), the dialog has no filter and nobody to tell of
		// the choice: it closes, and the list's filter button opens it again.
		if (filter == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The adapter is built over the filter's choices; single selection uses checkItem and
		// multiple selection uses toggleChecked.
		final QueryParamChoicesAdapter adapter = new QueryParamChoicesAdapter(getActivity(), this.filter.getChoices());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.filter_choices_selection, null);
		ListView lvChoices = (ListView) view.findViewById(R.id.lvChoices);
		lvChoices.setAdapter(adapter);
		lvChoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(filter.type.equals("single")){
					adapter.checkItem(position);
					dismiss();
				} else {
					adapter.toggleChecked(position);
				}
			}
		});
		
		
		TextView tvDone = (TextView) view.findViewById(R.id.tvDone);
		// Single-choice filters close on the tap itself, so Done is hidden; multi-choice filters
		// need it to close.
		if("single".equals(filter.type)){
			tvDone.setVisibility(View.GONE);
		} else {
			tvDone.setVisibility(View.VISIBLE);
			tvDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		ResourceHelper.singleton().updateTextTranslation(tvDone, "DoneKey");
		
		
		builder.setTitle(this.filter.name);
		builder.setView(view);
		return builder.create();
	}

	public void setFilter(QueryParam filter) {
		this.filter = filter;
	}

	public static interface OnDismissListener{
		public void onDismiss();
	}
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A dialog closed by a rotation is told so only once it is detached: the user chose nothing.
		if(onDismissListener != null && getActivity() != null){
			onDismissListener.onDismiss();
		}
	}
	public void setOnDismissListener(OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}
}
