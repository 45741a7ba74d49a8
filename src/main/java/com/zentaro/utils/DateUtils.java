/*
 * Formats and parses dates through shared static SimpleDateFormat instances, and builds short date
 * patterns from the device locale with the year removed and separators turned into dots.
 * formatIntervalCheckStart chooses between a same-day range, a future range and an ongoing text,
 * and reads days through the shared workCalendar. parseDate returns null for null, empty or
 * unparseable input, and formatDate returns an empty string for null.
 */
package com.zentaro.utils;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	public final static String TAG = "DateUtils";

	/**
	 * Built once when the class loads, from the default locale at that moment, so a later locale
	 * change does not reach them.
	 */
	public static SimpleDateFormat defaultShortDateFormat = getShortDateFormatByJava(Locale.getDefault(), ".");
	public static SimpleDateFormat defaultShortDateTimeFormat = getShortDateFormatWithTimeByJava(Locale.getDefault(), ".");
	public static SimpleDateFormat defaultTimeFormat =  new SimpleDateFormat("HH:mm");
	public static SimpleDateFormat defaultParseDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat defaultAgendaDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Shared scratch calendar; each call to formatIntervalCheckStart sets its time before reading
	 * it.
	 */
	public static Calendar workCalendar = Calendar.getInstance();

	public static String formatDate (Date date) {
		return formatDate(date, defaultShortDateFormat);
	}

	public static String formatDate (Date date, SimpleDateFormat dateFormat) {
		String result = "";
		if (date != null) {
			result = dateFormat.format(date);
		}
		return result;
	}

	public static String formatDateTime (Date date) {
		return formatDate(date, defaultShortDateTimeFormat);
	}

	public static String formatInterval (Date start, Date end) {
		return formatInterval(start, end, defaultShortDateFormat);
	}

	public static String formatInterval (Date start, Date end, SimpleDateFormat dateFormat) {
		String result = "";
		// The start always uses the date-and-time format, whatever dateFormat is passed; only the
		// end uses dateFormat.
		result += start != null? defaultShortDateTimeFormat.format(start): "";
		result += " - ";
		result += end != null? dateFormat.format(end): "";
		return result;
	}

	public static String formatIntervalCheckStart(Date start, Date end, Date currentTime, String ongoingTemplate) {
		return formatIntervalCheckStart(start, end, currentTime, ongoingTemplate, defaultShortDateTimeFormat);
	}

	public static String formatIntervalCheckStart(Date start, Date end, Date currentTime, String ongoingTemplate, SimpleDateFormat dateFormat) {
		String result ="";
		if (start != null && end != null) {
			workCalendar.setTime(start);
			// The day of the year and the year are both compared.
			int startDay = workCalendar.get(Calendar.DAY_OF_YEAR);
			int startYear = workCalendar.get(Calendar.YEAR);
			workCalendar.setTime(end);
			int endDay = workCalendar.get(Calendar.DAY_OF_YEAR);
			int endYear = workCalendar.get(Calendar.YEAR);
			// Example: 10:00 to 12:00 on the same day gives the start's date and time, a hyphen,
			// then 12:00.
			if (startDay == endDay && startYear == endYear){
				result = formatDateTime(start) + "-"+formatTime(end);
			}else if (currentTime.before(start)) {
				result = formatInterval(start, end, dateFormat);
			} else {
				String dateResult = formatDate(end, dateFormat);
				// A template containing %@ gets the end date in place of it, otherwise the end
				// date is appended; "until %@" becomes "until " followed by the formatted end.
				if (ongoingTemplate.indexOf("%@") > -1) {
					result = ongoingTemplate.replace("%@", dateResult);
				} else {
					result = ongoingTemplate + dateResult;
				}
			}
		} else if (end != null) {
			result = formatDate(end, dateFormat);
		} else if (start != null) {
			result = formatDate(start, dateFormat);
		}
		return result;
	}

	public static String formatTime (Date date) {
		return formatDate(date, defaultTimeFormat);
	}

	public static SimpleDateFormat getShortDateFormatByJava(Locale locale) {
		SimpleDateFormat dateFormat =  (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
		// The regex drops the year together with the separators around it, so a pattern such as
		// dd.MM.yy becomes dd.MM.
		dateFormat.applyPattern(dateFormat.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "")); //Remove year
		return dateFormat;
	}

	public static SimpleDateFormat getShortDateFormatByJava(Locale locale, String common_formater) {
		SimpleDateFormat dateFormat =  (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, locale);
		// After the year goes, slashes and hyphens together with their surrounding separators
		// become dots, so M/d/yy turns into M.d and yyyy-MM-dd into MM.dd.
		common_formater = dateFormat.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", "") //Remove year
												.replaceAll("[^\\p{Alpha}]*/+[^\\p{Alpha}]*", ".")
												.replaceAll("[^\\p{Alpha}]*-+[^\\p{Alpha}]*", ".");
		dateFormat.applyPattern(common_formater);
		return dateFormat;
	}

	public static SimpleDateFormat getShortDateFormatWithTimeByJava(Locale locale, String common_formater) {
		SimpleDateFormat dateFormat =  getShortDateFormatByJava(locale, common_formater);
		// Appends a 24-hour time, giving for example dd.MM HH:mm.
		String newPattern = dateFormat.toPattern() + " HH:mm";
		dateFormat.applyPattern(newPattern);
		return dateFormat;
	}

	public static Date parseAgendaDate(String dateStr){
		return parseDate(defaultAgendaDateFormat, dateStr);
	}

	public static Date parseDate(String dateStr){
		return parseDate(defaultParseDateFormat, dateStr);
	}

	/**
	 * Null and empty strings skip parsing and, like unparseable text, yield null.
	 */
	public static Date parseDate(SimpleDateFormat parseFormat, String dateStr){
		Date parsedDate = null;
		if (dateStr != null && dateStr.length() > 0) {
			try {
				parsedDate = parseFormat.parse(dateStr);
			} catch (ParseException error) {
				Log.e(TAG, "End Date format", error);
			}
		}
		return parsedDate;
	}


}
