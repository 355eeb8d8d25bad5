/*
 * Turns a timestamp into a short relative label, such as minutes, hours, days, months or years
 * ago, using localized format strings from the app resources. getInstance must run before
 * getTimeDiffString, because it loads those strings into static fields on its first call only;
 * later calls return the same instance. The label is chosen from the whole hours between now and
 * the timestamp, with isYesterday deciding the case once a day has passed.
 */
package com.allerio.android.social;

import android.content.Context;
import android.text.format.DateUtils;

import com.allerio.android.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class StatusDateUtils extends DateUtils {

	public static final long millisInADay = DAY_IN_MILLIS;
	/**
	 * Weekday names for the default locale, indexed by the Calendar day constants, which start at
	 * SUNDAY = 1.
	 */
	public static String[] weekdays  = new DateFormatSymbols().getWeekdays();
	private static StatusDateUtils instance = null;
	private static Context mCtx;
	private static String mTimestampLabelYesterday;
	private static String mTimestampLabelToday;
	private static String mTimestampLabelJustNow;
	private static String mTimestampLabelMinutesAgo;
	private static String mTimestampLabelHoursAgo;
	private static String mTimestampLabelHourAgo;
	private static String mTimestampLabelDaysAgo;
	private static String mTimestampLabelDayAgo;
	private static String mTimestampLabelMonthsAgo;
	private static String mTimestampLabelMonthAgo;
	private static String mTimestampLabelYearsAgo;
	private static String mTimestampLabelYearAgo;
	
	public static StatusDateUtils getInstance(Context context) {
		// The context is replaced on every call, but the labels keep whatever the first context's
		// resources gave.
		mCtx = context;
		if (instance == null) {
			instance = new StatusDateUtils();
			
			mTimestampLabelYesterday = context.getResources().getString(R.string.timestamp_yesterday);
			mTimestampLabelToday = context.getResources().getString(R.string.timestamp_today);
			mTimestampLabelJustNow = context.getResources().getString(R.string.timestamp_just_now);
			mTimestampLabelMinutesAgo = context.getResources().getString(R.string.timestamp_minutes_ago);
			mTimestampLabelHoursAgo = context.getResources().getString(R.string.timestamp_hours_ago);
			mTimestampLabelHourAgo = context.getResources().getString(R.string.timestamp_hour_ago);
			mTimestampLabelDaysAgo = context.getResources().getString(R.string.timestamp_days_ago);
			mTimestampLabelDayAgo = context.getResources().getString(R.string.timestamp_day_ago);
			mTimestampLabelMonthsAgo = context.getResources().getString(R.string.timestamp_months_ago);
			mTimestampLabelMonthAgo = context.getResources().getString(R.string.timestamp_month_ago);
			mTimestampLabelYearsAgo = context.getResources().getString(R.string.timestamp_years_ago);
			mTimestampLabelYearAgo = context.getResources().getString(R.string.timestamp_year_ago);
		}
		return instance;
	}
	
	/**
	 * Subtracts one calendar day from now and compares year and day of year with the date, both in
	 * the default time zone, so any time on the previous calendar day matches.
	 */
	public static boolean isYesterday(long date) {
		
		Calendar currentDate = Calendar.getInstance();
		Calendar yesterdayDate = Calendar.getInstance();
		currentDate.setTimeInMillis(date);
		yesterdayDate.add(Calendar.DAY_OF_MONTH, -1);

		return ((yesterdayDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) && (yesterdayDate.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR))); 
	}

	
	public String getTimeDiffString(long timedate) {
		Calendar startDateTime = Calendar.getInstance();
		Calendar endDateTime = Calendar.getInstance();
		endDateTime.setTimeInMillis(timedate);

		long nowMillis = startDateTime.getTimeInMillis();
		long thenMillis = endDateTime.getTimeInMillis();

		// Positive for past timestamps; a future one makes diffHours zero or below and leaves no
		// positive minutes, so it falls to the just-now label.
		long diff = nowMillis - thenMillis;
		long diffHours = diff / (60 * 60 * 1000);
		long diffMinutes = diff / (60 * 1000);
		// Leaves only the minutes past the whole hour; in the under-an-hour branch diffHours is 0,
		// so 45 minutes gives diffHours 0 and diffMinutes 45.
		diffMinutes = diffMinutes - 60*diffHours;
		long diffSeconds = diff / 1000;
		
		String td = null;

		boolean isToday = isToday(timedate);
		boolean isYesterday = isYesterday(timedate);


        // For example, 90 minutes gives diffHours 1 and the single-hour label, while 5 hours gives
        // the plural label filled with 5.
        if (diffHours > 0 && diffHours < 24) {
        	if (diffHours == 1) {
        		td = String.format(mTimestampLabelHourAgo, diffHours);
        	} else {
        		td = String.format(mTimestampLabelHoursAgo, diffHours);
        	}
		} else if (diffHours <= 0) {
			if (diffMinutes > 0) {
				td = String.format(mTimestampLabelMinutesAgo, diffMinutes);
			} else {
				td = mTimestampLabelJustNow;
			}
		} else {
			// At 24 hours or more, a date on yesterday's calendar day wins; otherwise whole days
			// decide: 3 days gives days ago with 3, 40 days gives 40 / 30 = 1 and the single-month
			// label, and 800 days gives 800 / 365 = 2 years.
			if (isYesterday) {
				td = mTimestampLabelYesterday;
			} else {

				long diffDays = diff/millisInADay;
				if (diffDays > 365 ) {
					int howMany = (int)(diffDays/365);
					if (howMany > 1 ) {
						td = String.format(mTimestampLabelYearsAgo, howMany);
					} else {
						td = String.format(mTimestampLabelYearAgo, howMany);
					}
				} else if (diffDays > 30) {
					int howMany = (int)(diffDays/30);
					if (howMany > 1 ) {
						td = String.format(mTimestampLabelMonthsAgo, howMany);
					} else {
						td = String.format(mTimestampLabelMonthAgo, howMany);
					}
				} else {
					
					// A gap of one whole day that is not on yesterday's date gets the single-day
					// label with 1.
					if (diffDays > 1) { // on previous days
						td = String.format(mTimestampLabelDaysAgo, diffDays);
					} else {
						td = String.format(mTimestampLabelDayAgo, diffDays);
					}
				}

			}
		}

		return td;
	}
}
