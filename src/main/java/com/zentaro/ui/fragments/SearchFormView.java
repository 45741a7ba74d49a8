/*
 * Lets the user pick an arrival date and step counts of nights, adults and children, then opens an
 * opportunity list that searches this fragment's category. The date comes from a lazily created
 * CalendarSelectionView, whose listener updates selectedDate and the date text. Each count is held
 * by a StepperListener that keeps its value in range and its label in step. sendAction reads the
 * date and the three labels, registers them through URLEngine.addProperty, and swaps in a
 * configured OpportunityListFragment.
 */
package com.zentaro.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zentaro.datamodel.Category;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.net.URLEngine;
import com.zentaro.ui.BaseClickListener;
import com.zentaro.ui.CategoryRequestParams;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class SearchFormView extends CategoryBaseFragment {
	
	Button calendarButton;
	TextView dateText;
	TextView nightsText;
	TextView adultsText;
	TextView childrenText;
	CalendarSelectionView calendarSelectionView;
	/**
	 * Set when the fragment is created, so until the user picks a date the arrival date is that
	 * day.
	 */
	Date selectedDate = Calendar.getInstance().getTime();

	
	/**
	 * The picker is built once and reused; its listener writes back into selectedDate, so the
	 * shown text and the later search both use the picked day.
	 */
	private CalendarSelectionView getCalendarSelectionView() {
		if (calendarSelectionView == null) {
			calendarSelectionView = new CalendarSelectionView();
			calendarSelectionView.setDateSetListener(new CalendarSelectionView.OnDateSetListener() {
                @Override
                public void onDateSet(View view, Calendar cal) {
                	Log.v("OLF", "CalendarPicked: "+cal.getTime());
                	selectedDate = cal.getTime();
                	
                    CategoryRequestParams requestParams = new CategoryRequestParams();
                    requestParams.setStartDate(selectedDate);
                    requestParams.setEndDate(selectedDate);
                    // Display date on the text
                    dateText.setText(DateFormat.getDateFormat(view.getContext()).format(selectedDate));
                }
            });
		}
		return calendarSelectionView;
	}
	
	/**
	 * Passes title, param and category to CategoryBaseFragment.initialize; sendAction later calls
	 * getCategory() with no null check.
	 */
	public static CategoryBaseFragment newInstance(String title, String param, Category category) {
		SearchFormView f = new SearchFormView();
		CategoryBaseFragment.initialize(f,title,param,category);
		return f;
	}
	

	/* 
	 * @see com.zentaro.ui.fragments.BaseFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view returned by the super call is discarded; the search layout inflated below is
		// what this method returns.
		super.onCreateView(inflater, container, savedInstanceState);
		
		View searchFormView = inflater.inflate(R.layout.search_form_view, container, false);
		
		TextView checkinView = (TextView) searchFormView.findViewById(R.id.CheckInDate);
		ResourceHelper.singleton().updateTextTranslation(checkinView, "checkinKey");
		
		dateText = (TextView) searchFormView.findViewById(R.id.Date);
	    dateText.setText(DateFormat.getDateFormat(getActivity()).format(selectedDate));
	    calendarButton = (Button)  searchFormView.findViewById(R.id.SearchCalendar);
	    calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
        		// The cached picker may still be registered from an earlier show, so it is removed
        		// in its own committed transaction before show adds it again under the "dialog"
        		// tag.
        		ft.remove(getCalendarSelectionView());
        		ft.commit();
        		getCalendarSelectionView().show(fragmentManager, "dialog");
            }
        });
	    
		TextView nightsView = (TextView) searchFormView.findViewById(R.id.NightsLabel);
		ResourceHelper.singleton().updateTextTranslation(nightsView, "nightsKey");
		nightsText = (TextView) searchFormView.findViewById(R.id.TodayText);
		Button nightsPlus = (Button) searchFormView.findViewById(R.id.stepperPlus);
		Button nightsMinus = (Button) searchFormView.findViewById(R.id.stepperMinus);
		// Arguments after the buttons are default, max, min: nights start at 2 and range from 1 to
		// 7. The stepper objects are not stored; the buttons keep them alive as their click
		// listeners.
		StepperListener nightsStepperListener = new StepperListener(nightsText, nightsPlus, nightsMinus, 2, 7, 1);
		
		TextView adultsView = (TextView) searchFormView.findViewById(R.id.AdultsLabel);
		ResourceHelper.singleton().updateTextTranslation(adultsView, "adultsKey");
		adultsText = (TextView) searchFormView.findViewById(R.id.AdultsNumber);
		Button adultsPlus = (Button) searchFormView.findViewById(R.id.StepperPlusAdults);
		Button adultsMinus = (Button) searchFormView.findViewById(R.id.StepperMinusAdults);
		StepperListener adultsStepperListener = new StepperListener(adultsText, adultsPlus, adultsMinus, 2, 4, 1);

		TextView childrenView = (TextView) searchFormView.findViewById(R.id.ChildrenLabel);
		ResourceHelper.singleton().updateTextTranslation(childrenView, "childrenKey");
		childrenText = (TextView) searchFormView.findViewById(R.id.ChildrenNumber);
		Button childrenPlus = (Button) searchFormView.findViewById(R.id.stepperPlusChildren);
		Button childrenMinus = (Button) searchFormView.findViewById(R.id.stepperMinusChildren);
		// Children start at their minimum of 0, so the minus button starts unclickable.
		StepperListener childrenStepperListener = new StepperListener(childrenText, childrenPlus, childrenMinus, 0, 4, 0);
		
		Button searchButton = (Button) searchFormView.findViewById(R.id.searchButton);
		ResourceHelper.singleton().updateTextTranslation(searchButton, "searchKey");
		searchButton.setOnClickListener(sendAction);
		return searchFormView;
	}

	
	/**
	 * Each click moves the value by one, and clickability changes only at the edges. The value is
	 * bounded only by those flags, so the == tests rely on single steps from a value inside the
	 * range.
	 */
	private class StepperListener implements View.OnClickListener {
		
		TextView label;
		View plusButton;
		View minusButton;
		int value;
		int maxValue;

		int minValue;
		
		public StepperListener(TextView label, View plusButton, View minusButton, int defaultValue, int maxValue, int minValue) {
			this.label = label;
			this.plusButton = plusButton;
			this.minusButton = minusButton;
			this.value = defaultValue;
			this.maxValue = maxValue;
			this.minValue = minValue;
			label.setText(Integer.toString(defaultValue));
			plusButton.setOnClickListener(this);
			minusButton.setOnClickListener(this);
			// Must come after setOnClickListener, which makes a view clickable again; in the other
			// order, a button already at its limit would stay enabled.
			plusButton.setClickable(defaultValue < maxValue);
			minusButton.setClickable(defaultValue > minValue);
		}
		
		public void onClick(View v) {
			// Trace for nights, min 1: minus from 2 gives 1, which equals min, so minus turns off.
			// Plus then gives 2, which equals min + 1, so minus turns back on.
			if (v == plusButton) {
				this.value++;
				if (this.value == this.maxValue) {
					plusButton.setClickable(false);
				} else {
					if (this.value == this.minValue + 1) {
						minusButton.setClickable(true);
					}
				}
				label.setText(Integer.toString(this.value));
			} else if (v == minusButton) {
				this.value--;
				if (this.value == this.minValue) {
					minusButton.setClickable(false);
				}else {
					if (this.value == this.maxValue - 1) {
						plusButton.setClickable(true);
					}
				}
				label.setText(Integer.toString(this.value));
			}
		}
	};
	
	public View.OnClickListener sendAction = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// searchProps goes to the list with no entries; the four search values are passed
			// instead through the static URLEngine.addProperty.
			Hashtable<String, String> searchProps = new Hashtable<String, String>();
			
			// The pattern gives a zero-padded month, day and four-digit year. The counts are read
			// back from the labels, which StepperListener keeps equal to its value.
			URLEngine.addProperty("arrivalDate", DateFormat.format("MM/dd/yyyy", selectedDate).toString());
			URLEngine.addProperty("adultCount", adultsText.getText().toString());
			URLEngine.addProperty("childCount", childrenText.getText().toString());
			URLEngine.addProperty("nights", nightsText.getText().toString());

			OpportunityListFragment categoryList = (OpportunityListFragment) OpportunityListFragment.instantiate(view.getContext(),
					OpportunityListFragment.class.getName());
			categoryList.setTabsEnabled(1, 1);
			categoryList.searchForm = true;
			categoryList.doSearch = true;
			categoryList.searchProps = searchProps;
			categoryList.setNumOpportunities(getCategory().getNumOpportunities());
			categoryList.setActiveTab(1);
			categoryList.setCategory(getCategory());
			BaseClickListener.changeFragment(categoryList, SearchFormView.this.getActivity(), getTag(), true);
			
		}
	};
	

}
