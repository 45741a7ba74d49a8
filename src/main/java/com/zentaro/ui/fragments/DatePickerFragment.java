/*
 * Opens a date picker for a TextView. It starts at the date written in the view when that text
 * splits into three dd/MM/yy parts and falls in range, and at today otherwise. The chosen date is
 * written back in the same dd/MM/yy form.
 */
package com.zentaro.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	private TextView textView;

	public TextView getTextView() {
		return textView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// text is expected as dd/MM/yy
		String dateText=(textView!=null?textView.getText().toString():"");
		String[] dateArr=dateText.split("/");
		if (dateArr!=null && dateArr.length==3)
		{
			year = Integer.valueOf(dateArr[2]);
			// A two-digit year below 30 goes to the 2000s and any other to the 1900s, so "07"
			// becomes 2007 and "85" becomes 1985.
			year = (year<30?year+2000:year+1900);
			month = Integer.valueOf(dateArr[1])-1;
			day = Integer.valueOf(dateArr[0]);		
		}
		// Values outside these bounds discard the parsed text and start the picker at today.
		if (year<1900 || year>2200 || month<0 || month>11 || day<0 || day>31)
		{
			c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}

		return new DatePickerDialog(getActivity(), this,
				year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// With no TextView set, the picked date is not stored anywhere.
		if (textView!=null)
		{
			// Each part is padded to two digits, so year 2008, month index 2 and day 5 become
			// "05/03/08".
			String year2=""+year%100;
			year2 = (year2.length()==1?"0"+year2:year2);
			String month=""+(1+monthOfYear);
			month = (month.length()==1?"0"+month:month);
			String day=""+dayOfMonth;
			day = (day.length()==1?"0"+day:day);
			textView.setText(day+"/"+month+"/"+year2);
		}
	}

}
