package com.allerio.android.utils;

import android.graphics.Color;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.allerio.android.AlleRioApplication;
import com.allerio.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for the dates of the schedule, news and messages. The database holds dates as
 * "yyyy-MM-dd HH:mm:ss" text in the data time zone (UTC); the event server sends and compares them
 * in jsonFormat, e.g. "2012-05-01T09:00:00Z".
 */
public class ScheduleUtils {

	/**
	 * The event server's date form. Its own time zone is the device's; the methods here switch it
	 * to UTC while they use it.
	 */
	public static final DateFormat jsonFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	/**
	 * These have no locale, so day and month names follow the device language. The time zone is
	 * set for each call.
	 */
	public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	public static final DateFormat timeFormat12Hr = new SimpleDateFormat("h:mm a");
	public static final DateFormat dayFormat = new SimpleDateFormat("EEEE d MMMM");
	public static final DateFormat longDayFormat = new SimpleDateFormat("EEEE d MMMM yyyy");
	public static final DateFormat shortDayFormat = new SimpleDateFormat("d MMM");
	/** Day of the month, e.g. "14". */
	public static final DateFormat dayOfMonthFormat = new SimpleDateFormat("d");
	/** Short day name, e.g. "Tue". */
	public static final DateFormat shortWeekdayFormat = new SimpleDateFormat("EEE");
	/** Hour of the day as digits only, so the text parses as an int. */
	public static final DateFormat hourFormat = new SimpleDateFormat("H");

	/** The form dates are stored in the database. */
	private static final DateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/** An RSS pubDate (RFC 822), e.g. "Tue, 01 May 2012 09:00:00 +0100" or "... GMT". */
	private static final DateFormat rssFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	/**
	 * Turns a date of the event server's JSON into the database form. Text that is not such a date,
	 * such as "null" for a JSON null, gives null.
	 */
	public static String toSQLDateString(String json) {
		// The 'Z' in jsonFormat is a literal, not an offset, so the text is read as UTC only
		// because of this zone.
		Date d = parse(jsonFormat, json, Constants.DATA_TIME_ZONE);
		return (d == null) ? null : format(sqlFormat, d, Constants.DATA_TIME_ZONE);
	}

	/**
	 * Formats a database date as it is, in UTC; with jsonFormat this gives the server's form of the
	 * same instant. Null gives null and text that does not parse gives "".
	 */
	public static String doFormat(DateFormat fmt, String value) {
		return doFormat(fmt, value, Constants.DATA_TIME_ZONE);
	}

	/**
	 * Formats a database date as seen in the given time zone, e.g. the event's. Null gives null and
	 * text that does not parse gives "".
	 */
	public static String doFormat(DateFormat fmt, String value, TimeZone tz) {
		if (value == null) {
			return null;
		}
		Date d = parse(sqlFormat, value, Constants.DATA_TIME_ZONE);
		return (d == null) ? "" : format(fmt, d, tz);
	}

	/**
	 * Formats a database date in the device's time zone.
	 */
	public static String doLocalTimeFormat(DateFormat fmt, String value) {
		return doFormat(fmt, value, TimeZone.getDefault());
	}

	/**
	 * Formats a database date in the device's time zone with the time format when it falls today
	 * and with the day format otherwise. Null or text that does not parse gives "".
	 */
	public static String doLocalTimeFormatAbbreviated(DateFormat time, DateFormat day, String value) {
		Date d = parse(sqlFormat, value, Constants.DATA_TIME_ZONE);
		if (d == null) {
			return "";
		}
		// isToday compares in the device's time zone, the same zone the text is formatted in.
		return format(DateUtils.isToday(d.getTime()) ? time : day, d, TimeZone.getDefault());
	}

	/**
	 * Formats the pubDate of an RSS item in the device's time zone. Text that does not parse, such
	 * as the empty text of an item without a date, gives "".
	 */
	public static String doRSSLocalTimeFormat(DateFormat fmt, String pubDate) {
		// The offset in the text fixes the instant, so the zone passed here does not shift the
		// result.
		Date d = parse(rssFormat, pubDate, Constants.DATA_TIME_ZONE);
		return (d == null) ? "" : format(fmt, d, TimeZone.getDefault());
	}

	/**
	 * Formats a time of day in the database's time zone ("HH:MM:SS", as SQLite's TIME() gives it)
	 * as seen in the given time zone, taking today's offset. A null or malformed time throws
	 * IllegalArgumentException, as when there is no data to take a time from.
	 */
	public static String doFormatTimeOnly(DateFormat fmt, String time, TimeZone tz) {
		if (time == null) {
			throw new IllegalArgumentException("No time to format");
		}
		// The first 11 characters are "yyyy-MM-dd " including the space, so "2012-05-01 " +
		// "09:00:00" parses. The date is today in UTC.
		String today = format(sqlFormat, new Date(), Constants.DATA_TIME_ZONE).substring(0, 11);
		Date d = parse(sqlFormat, today + time, Constants.DATA_TIME_ZONE);
		if (d == null) {
			throw new IllegalArgumentException("Not a time: " + time);
		}
		return format(fmt, d, tz);
	}

	/**
	 * Handle the text mapping of a schedule list row: start and end times in the event's time zone,
	 * the day of a session or of an event day, the track colour and the session's room.
	 *
	 * @param v
	 *            The view to handle the information for
	 * @param text
	 *            The information to process
	 * @return true if handled.
	 */
	public static boolean mapListTextView(TextView v, String text) {
		boolean success = true;
		int id = v.getId();

		if (id == R.id.start || id == R.id.end) {
			// An unknown zone ID gives GMT through TimeZone.getTimeZone.
			TimeZone tz = TimeZone.getTimeZone(AlleRioApplication.getConfig(v.getContext(), false).getEventTimeZone());
			v.setText(doFormat(timeFormat, text, tz));
		} else if (id == R.id.day || id == R.id.label) {
			v.setText(doFormat(dayFormat, text));
		} else if (id == R.id.color_indicator) {
			// "#RRGGBB"; rows without a colour (schedule items) keep the background the adapter set.
			if (text != null && text.length() > 0) {
				// Color.parseColor throws IllegalArgumentException for text it cannot read.
				v.setBackgroundColor(Color.parseColor(text));
			}
			// Cleared so the colour text itself is never shown.
			v.setText("");
		} else if (id == R.id.location) {
			if (text != null && text.length() > 0) {
				v.setText(v.getContext().getString(R.string.session_room_formatter, text));
			} else {
				v.setText("");
			}
		} else {
			// Returning false leaves the view to the caller's default binding.
			success = false;
		}

		return success;
	}

	private static Date parse(DateFormat fmt, String value, TimeZone tz) {
		if (value == null) {
			return null;
		}
		// SimpleDateFormat keeps state, and the zone is switched for this call. Locking on the
		// format keeps two callers from mixing zones, and finally restores the format's own zone.
		synchronized (fmt) {
			TimeZone old = fmt.getTimeZone();
			fmt.setTimeZone(tz);
			try {
				return fmt.parse(value);
			} catch (ParseException e) {
				// DateFormat.parse(String) ignores text after a date, so only a bad start gives
				// null.
				return null;
			} finally {
				fmt.setTimeZone(old);
			}
		}
	}

	private static String format(DateFormat fmt, Date d, TimeZone tz) {
		synchronized (fmt) {
			TimeZone old = fmt.getTimeZone();
			fmt.setTimeZone(tz);
			try {
				return fmt.format(d);
			} finally {
				fmt.setTimeZone(old);
			}
		}
	}
}
