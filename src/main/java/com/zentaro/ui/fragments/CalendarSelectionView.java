/*
 * Shows a title-less dialog with a month grid whose cells come from a CalendarAdapter built over
 * the shared Calendar dateCalendar. If categoryId was set before the view is built, it requests
 * that category's available dates and passes each date's count to the adapter, keyed by day of
 * year, then refreshes the days. The previous and next buttons move the adapter's month and
 * rewrite the title from dateCalendar. Tapping a cell whose day has a positive count sets that day
 * on dateCalendar, reports it through OnDateSetListener and closes the dialog, so setCategoryId
 * and setDateSetListener must be called before onCreateView runs.
 */
package com.zentaro.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaro.main.R;
import com.zentaro.net.ConnectionListener;
import com.zentaro.net.ConnectionRequest;
import com.zentaro.net.ConnectionResponse;
import com.zentaro.net.ServerRequestSolver;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.CalendarAdapter;
import com.zentaro.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarSelectionView extends DialogFragment {

	/**
	 * Created fresh at the current time in onCreateView and given to the adapter as the same
	 * instance; the picked day and onNewIntent both write into it.
	 */
	public Calendar dateCalendar;
	public CalendarAdapter adapter;
	public Handler handler;
	public ArrayList<String> items;

	/**
	 * "EEEE" yields the full weekday name in the default locale, such as "Monday".
	 */
	private SimpleDateFormat dateFormatWeekDay = new SimpleDateFormat("EEEE");
	View calendarView;
	OnDateSetListener dateSetListener;
	String categoryId;
	public final static String TAG = "CalendarSelectionView";

	public String getCategoryId() {
		return categoryId;
	}

	public OnDateSetListener getDateSetListener() {
		return dateSetListener;
	}

	public String getWeekDay(Calendar calendar) {
		return dateFormatWeekDay.format(calendar.getTime());
	}

	public View.OnClickListener sendAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Toast.makeText(getActivity(), "Registro de reserva", Toast.LENGTH_LONG).show();
		}
	};

	public CalendarSelectionView() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.calendarView = inflater.inflate(R.layout.calendar, container, false);

		dateCalendar = Calendar.getInstance();

		// 1 August 2011 was a Monday; used to get localized week day names
		Calendar temp = Calendar.getInstance();
		temp.set(2011, Calendar.AUGUST, 1, 0, 0, 0);
		TextView day = (TextView) calendarView.findViewById(R.id.text_monday);
		// "%ta" gives the abbreviated weekday name in the default locale; each later step adds one
		// day, so the seven labels run Monday through Sunday in order.
		day.setText(String.format("%ta", temp));

		temp.add(Calendar.DATE, 1);
		day = (TextView) calendarView.findViewById(R.id.text_thuesday);
		day.setText(String.format("%ta", temp));

		temp.add(Calendar.DATE, 1);
		day = (TextView) calendarView.findViewById(R.id.text_wednesday);
		day.setText(String.format("%ta", temp));

		temp.add(Calendar.DATE, 1);
		day = (TextView) calendarView.findViewById(R.id.text_thrusday);
		day.setText(String.format("%ta", temp));

		temp.add(Calendar.DATE, 1);
		day = (TextView) calendarView.findViewById(R.id.text_friday);
		day.setText(String.format("%ta", temp));

		temp.add(Calendar.DATE, 1);
		day = (TextView) calendarView.findViewById(R.id.text_saturday);
		day.setText(String.format("%ta", temp));

		temp.add(Calendar.DATE, 1);
		day = (TextView) calendarView.findViewById(R.id.text_sunday);
		day.setText(String.format("%ta", temp));

		items = new ArrayList<String>();
		// The adapter gets the application context rather than the activity, plus the same
		// dateCalendar that the title and the pick use.
		adapter = new CalendarAdapter(getActivity().getApplicationContext(), dateCalendar);

		GridView gridview = (GridView) calendarView.findViewById(R.id.gridview);
		gridview.setAdapter(adapter);

		// The request is only sent when a category id was set before the view was created; setting
		// it later has no effect until the view is built again.
		if (categoryId != null) {
			final Hashtable<String, String> dictionary = new Hashtable<String, String>();

			if (categoryId != null) {
				dictionary.put("categoryID", categoryId);
			}

			// The dictionary supplies the categoryID value that URLEngine places into the
			// OpportunityAvailableDates URL template.
			final String radiationURL = URLEngine.parseURL(getResources().getString(R.string.OpportunityAvailableDates), dictionary);

			final ConnectionRequest request = new ConnectionRequest(1, radiationURL, new ConnectionListener() {

				@Override
				public void connectionFailed(ConnectionResponse response) {
					Log.e(TAG, "Can get Days");
				}

				@Override
				public void connectionSucceeded(ConnectionResponse response) {

					String data = response.getTextData();
					try {

						// The reply is read as one JSON object whose keys are dates readable by
						// DateUtils.parseAgendaDate and whose values are integer counts.
						JSONObject jsonObject = new JSONObject(data);
						JSONArray names = jsonObject.names();

						Calendar calendar = Calendar.getInstance();
						int[] itemPerDay = new int[31];
						for (int i = 0; i < itemPerDay.length; i++) {
							itemPerDay[i] = 0;
						}

						for (int i = 0; i < names.length(); i++) {
							String category = names.getString(i);
							int countDay = jsonObject.getInt(category);

							Date date = DateUtils.parseAgendaDate(category);
							calendar.setTime(date);
							// The key given to the adapter is the day of the year, so 1 February
							// becomes 32.
							int day = calendar.get(Calendar.DAY_OF_YEAR);

							adapter.addDayItem(day, countDay);

						}

						// This runs after every date has gone to addDayItem; refreshDays is
						// reached only when the whole reply parsed.
						adapter.setItemPerDay(itemPerDay);
						adapter.refreshDays();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			ServerRequestSolver.singleton().request(request);
		}

		calendarView.findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.previousMonth();
				// refreshCalendar only rewrites the title text from dateCalendar.
				refreshCalendar();
			}
		});
		calendarView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.nextMonth();
				refreshCalendar();
			}
		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TextView dateWidget = (TextView) v.findViewById(R.id.DateView);
				// Padding cells carry empty text and are ignored, so only real day numbers get
				// parsed.
				if (dateWidget instanceof TextView && !dateWidget.getText().equals("")) {
					int date = Integer.parseInt(dateWidget.getText().toString());
					// The adapter's counts are read at date - 1, so day 1 reads index 0 and day 31
					// reads index 30.
					int itemCount = adapter.getItemCount(date - 1);
					if (itemCount > 0) {

						dateCalendar.set(Calendar.DATE, date);
						// Without a listener the day is still written into dateCalendar, but the
						// dialog stays open.
						if (dateSetListener != null) {
							dateSetListener.onDateSet(v, dateCalendar);
							dismiss();
						}

					}
				}
			}
		});

		refreshCalendar();
		return calendarView;
	}

	/**
	 * Reads the "date" extra and moves dateCalendar to it, so it needs onCreateView to have
	 * created dateCalendar first; the month part is reduced by one because Calendar months start
	 * at 0, so "03" becomes index 2.
	 */
	public void onNewIntent(Intent intent) {
		String date = intent.getStringExtra("date");
		String[] dateArr = date.split("-"); // date format is YYYY-MM-DD
		dateCalendar.set(Integer.parseInt(dateArr[0]), Integer.parseInt(dateArr[1]) - 1, Integer.parseInt(dateArr[2]));
	}

	public void refreshCalendar() {
		TextView title = (TextView) calendarView.findViewById(R.id.title);
		// The title is the full month name in the default locale, from "%tB", followed by the
		// four-digit year.
		title.setText(String.format("%tB", dateCalendar.getTime()) + " " + DateFormat.format("yyyy", dateCalendar));
	}

	/**
	 * Takes a View so it can act as a click handler; it only shows a fixed long toast.
	 */
	public void sendFeedback(View v) {
		Toast.makeText(getActivity(), " Enviare reserva", Toast.LENGTH_LONG).show();
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setDateSetListener(OnDateSetListener dateSetListener) {
		this.dateSetListener = dateSetListener;
	}

	/**
	 * Receives the tapped cell's view and dateCalendar with the chosen day already set.
	 */
	public interface OnDateSetListener {

		public void onDateSet(View view, Calendar calendar);
	}

}
