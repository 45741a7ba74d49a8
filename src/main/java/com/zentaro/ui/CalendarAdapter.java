/*
 * Grid adapter for one month laid out in Monday-first weeks. refreshDays works out the number of
 * leading blank cells and builds an items-per-day array from availability counts keyed by day of
 * year. getView turns each grid position into a day of month and colours it as the selected date,
 * a day with items, or an empty day. The month Calendar passed in is the one that nextMonth and
 * previousMonth move, while selectedDate is a copy fixed at construction.
 */
package com.zentaro.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentaro.main.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CalendarAdapter extends BaseAdapter {

    /**
     * Indexed by day of month minus one, not by grid position.
     */
    private int[] itemsPerDay;
    private Context mContext;

    private Calendar month;
    private Calendar selectedDate;
    private int positionOffset = 0;
    private int totalMonthDays = 0;
    /**
     * Counts keyed by day of year. addDayItem only records them, so refreshDays must run before
     * they show.
     */
    private Map<Integer, Integer> availabity = new HashMap();
    /**
     * While false, refreshDays marks every day as having one item.
     */
    private boolean availabilitySet = false;

    public CalendarAdapter(Context c, Calendar monthCalendar) {
        month = monthCalendar;
        // Cloned before the day is set to 1, so it keeps the original day.
        selectedDate = (Calendar) monthCalendar.clone();
        mContext = c;
        // Keeps month on day 1, which the weekday and day-of-year arithmetic in refreshDays and
        // getView relies on.
        month.set(Calendar.DAY_OF_MONTH, 1);
        refreshDays();
    }

    public void addDayItem(int day, int items) {
        availabilitySet = true;
        availabity.put(day, items);
    }

    public void clearItems() {
        availabilitySet = false;
        availabity.clear();
    }

    public int getCount() {
        return positionOffset + totalMonthDays;
    }

    public Object getItem(int position) {
        return null;
    }

    /**
     * pos is a day index, so a grid position needs positionOffset subtracted first.
     */
    public int getItemCount(int pos) {
        return itemsPerDay == null ? 0 : itemsPerDay[pos];
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new view for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_item, null);
            holder = new ViewHolder();
            holder.dateText = (TextView) v.findViewById(R.id.DateView);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Leading blank cells. Since getCount ends at positionOffset + totalMonthDays - 1, the
        // second test is never true.
        if (position < positionOffset || position > positionOffset + totalMonthDays) {
            v.setBackgroundColor(0xFFDAE1E6);
            holder.dateText.setText("");
        } else {
            // Compares year and day of year.
            if (month.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR)
                    && month.get(Calendar.DAY_OF_YEAR) + position - positionOffset == selectedDate.get(Calendar.DAY_OF_YEAR)) {
                // Selected when month's day of year plus the day index equals selectedDate's. For
                // example, a month starting at day 32 with offset 2 and position 5 gives 35, its
                // fourth day.
                holder.dateText.setTextColor(0xFFF2F2F2);
                v.setBackgroundColor(0xFF88B6DB);
            } else if (itemsPerDay != null && position - positionOffset < itemsPerDay.length && itemsPerDay[position - positionOffset] > 0) {
                holder.dateText.setTextColor(0xFFF2F2F2);
                v.setBackgroundColor(0xFF05871F);
            } else {
                holder.dateText.setTextColor(0xFF999999);
                v.setBackgroundColor(0xFFF2F2F2);
            }
            // Example: with offset 2, position 2 shows day 1.
            int dayOfMonth = position - positionOffset + 1;
            holder.dateText.setText(Integer.toString(dayOfMonth));
        }
        return v;
    }

    public void nextMonth() {
        month.add(Calendar.MONTH, +1);
        refreshDays();
    }

    public void previousMonth() {
        month.add(Calendar.MONTH, -1);
        refreshDays();
    }

    public void refreshDays() {
        // This is the number of days in the month.
        int monthStartDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int dayOfWeek = month.get(Calendar.DAY_OF_WEEK);
        totalMonthDays = monthStartDay;
        // This value is overwritten just below.
        positionOffset = dayOfWeek - 1;

        // Monday-first columns: Sunday gives 6 blanks, Monday 0, Tuesday 1, and so on.
        if (dayOfWeek == Calendar.SUNDAY) {
            positionOffset = 6;
        } else {
            positionOffset = dayOfWeek - 2;
        }

        int startDay = month.get(Calendar.DAY_OF_YEAR);
        itemsPerDay = new int[totalMonthDays];

        for (int i = 0; i < totalMonthDays; i++) {
            // startDay + i is the day of year of day i + 1.
            Integer items = availabity.get(startDay + i);

            if (availabilitySet) {
                if (items != null && items > 0) {
                    itemsPerDay[i] = items;
                } else {
                    itemsPerDay[i] = 0;
                }
            } else {
                // With no availability recorded, every day shows as having items.
                itemsPerDay[i] = 1;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the array as given; the next refreshDays overwrites it.
     */
    public void setItemPerDay(int[] count) {
        itemsPerDay = count;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView dateText;
    }
}
