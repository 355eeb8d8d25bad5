/*
 * Static helpers for two jobs: turning server time strings into epoch milliseconds, and adjusting
 * the custom action bar and title views that activities inflate from the action_bar layout. The
 * parsers share one static Time and one static SimpleDateFormat; each date parser sets the
 * formatter's zone before parsing and sets it back to the device default afterwards. Parse
 * failures are printed and yield 0. The action bar helpers look views up by id in the given
 * activity, so that activity's layout must already contain them.
 */
package com.allerio.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.allerio.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class UIUtils {
	static final String MIME_TYPE = "text/html";
	static final String ENCODING = "utf-8";
	/**
	 * Reused by every parseTime3339 call, so each call overwrites the previous parse.
	 */
	private static Time sTime = new Time();
	/**
	 * Second-precision pattern with no zone in the text; the zone comes from whichever setTimeZone
	 * was last applied.
	 */
	private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static long parseTime3339(String time) {  
		Log.i("AlleRio", "time=" + time);
		sTime.parse3339(time);
		// Passing false makes toMillis honour the parsed daylight-saving flag rather than
		// recomputing it.
		return sTime.toMillis(false);
	}
	
	public static long parseDayMidnight(String time) {
		long result = 0;
		
		try {
			// The input is read as wall-clock time in the data time zone.
			formatter.setTimeZone(Constants.DATA_TIME_ZONE);
			Date date = formatter.parse(time);
			formatter.setTimeZone(TimeZone.getDefault());
			// Date.setHours and the calls after it work in the device's default zone, so the day
			// is taken as it falls on the device and the result is that day's local midnight;
			// milliseconds are already 0 because the pattern has none.
			date.setHours(0);
			date.setMinutes(0);
			date.setSeconds(0);
			result = date.getTime();	
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Returns 0 when the text does not match the pattern.
		return result;
	}
	
	public static long parseUTCTime(String time) {
		long result = 0;
		try {
			// Same pattern as parseTime, but the text is read as UTC instead of the data time
			// zone.
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = formatter.parse(time);
			formatter.setTimeZone(TimeZone.getDefault());
			result = date.getTime();	
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads a full timestamp in the data time zone; unlike parseDayMidnight, the time of day is
	 * kept.
	 */
	public static long parseTime(String time) {
		long result = 0;
		try {
			formatter.setTimeZone(Constants.DATA_TIME_ZONE);
			java.util.Date datetime = formatter.parse(time);
			formatter.setTimeZone(TimeZone.getDefault());
			result = datetime.getTime();
		} catch (java.text.ParseException x) {
			x.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Applies the colour to the image buttons and text labels in the ActionBar component
	 */
	public static void applyActionBarButtonImageColour(Activity activity, int color) {
		ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.action_bar);
		if (viewGroup != null) {
			// Only direct children are visited; buttons or labels nested in inner groups keep
			// their colour.
			for (int index = 0; index < viewGroup.getChildCount(); index++) {
				View view = viewGroup.getChildAt(index);
				if (view instanceof ImageButton) {
					Drawable drawable = ((ImageButton)view).getDrawable();
					// SRC_ATOP tints only the icon's visible pixels and keeps its transparent
					// areas.
					drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					((ImageButton)view).setImageDrawable(drawable);
				} else if (view instanceof TextView) {
					((TextView)view).setTextColor(color);
				}
			}
		}
	}
	
	/**
	 * Like {@link JSONObject#optString(String)} but returns null instead of "null" if that key
	 * exists but is null.
	 */
	public static String optString(JSONObject response, String key) {
		// A missing key yields an empty string, which is returned unchanged; only the literal
		// "null" becomes null.
		String value = response.optString(key);
		if ((value != null) && (value.equals("null"))) { value = null; }
		return value;
	}
	
	public static View makeActionBarView(Context context) {
		// With no parent the bar is returned detached, and the caller must add it to a layout.
		return LayoutInflater.from(context).inflate(R.layout.action_bar, null);
	}
	
	public static View addActionBarView(Context context, ViewGroup container) {
		// With a container, the bar is attached to it and inflate returns the container, not the
		// bar.
		return LayoutInflater.from(context).inflate(R.layout.action_bar, container);
	}

	public static void setActionBarBackground(Activity activity, Drawable background) {
		ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.action_bar);
		// Unlike the background setters below, this does nothing when the layout has no action
		// bar.
		if (viewGroup != null) {
			viewGroup.setBackgroundDrawable(background);
		}
	}
	
	public static void setActionBarMyAgendaColour(Activity activity) {
		// Requires an action_bar view in the current layout, as do the two setters that follow.
		activity.findViewById(R.id.action_bar).setBackgroundResource(R.drawable.action_bar_bg_myagenda);
	}
	
	public static void setActionBarAltColour(Activity activity) {
		activity.findViewById(R.id.action_bar).setBackgroundResource(R.drawable.action_bar_bg_alt);
	}
	
	public static void setActionBarTransparentColour(Activity activity) {
		activity.findViewById(R.id.action_bar).setBackgroundResource(R.drawable.action_bar_bg_transparent);
	}
	
	public static void centerTitle(Activity activity) {	
		TextView title = (TextView) activity.findViewById(R.id.title_text);
		title.setGravity(Gravity.CENTER);
	}
	
	public static void setLogo(Activity activity, int resource) {	
		TextView title = (TextView) activity.findViewById(R.id.title_text);
		// The text title is hidden so the logo container takes its place.
		title.setVisibility(View.GONE);
		ImageView logoImg = (ImageView) activity.findViewById(R.id.title_logo_img);
		logoImg.setImageResource(resource);
		activity.findViewById(R.id.title_logo).setVisibility(View.VISIBLE);
	}
	
	public static void setLogo(Activity activity, Bitmap image) {	
		TextView title = (TextView) activity.findViewById(R.id.title_text);
		title.setVisibility(View.GONE);
		ImageView logoImg = (ImageView) activity.findViewById(R.id.title_logo_img);
		logoImg.setImageBitmap(image);
		activity.findViewById(R.id.title_logo).setVisibility(View.VISIBLE);
	}
	
	public static void displayIndicator(Activity activity, boolean displayIndicator) {
		// True swaps the home button for the left progress spinner; false restores the button.
		activity.findViewById(R.id.btn_title_home).setVisibility(displayIndicator ? View.GONE : View.VISIBLE);
		activity.findViewById(R.id.title_refresh_progress).setVisibility(displayIndicator ? View.VISIBLE : View.GONE);
	}

	public static void displayRightIndicator(Activity activity, boolean displayRightIndictor) {
		// The same swap on the right side, between the refresh button and its spinner.
		activity.findViewById(R.id.btn_title_refresh).setVisibility(displayRightIndictor ? View.GONE : View.VISIBLE);
		activity.findViewById(R.id.title_refresh_progress_right).setVisibility(displayRightIndictor ? View.VISIBLE : View.GONE);
	}
	
	public static void displayRefreshHome(Activity activity, boolean displayRefreshHome) {
		ImageButton btnRefreshHome = (ImageButton) activity.findViewById(R.id.btn_title_home);
		btnRefreshHome.setImageResource(R.drawable.ic_title_refresh_default);
	}
	
	public static void displayHome(Activity activity, boolean displayHome) {
		// Each display toggle shows or hides a button together with its separator, so no stray
		// divider is left.
		activity.findViewById(R.id.btn_title_home).setVisibility(displayHome ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.title_home_seperator).setVisibility(displayHome ? View.VISIBLE : View.GONE);
	}
	
	public static void displayToggle(Activity activity, boolean displayToggle) {
		activity.findViewById(R.id.btn_title_toggle).setVisibility(displayToggle ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.title_toggle_seperator).setVisibility(displayToggle ? View.VISIBLE : View.GONE);
	}
	
	public static void displayRoute(Activity activity, boolean displayRoute) {
		activity.findViewById(R.id.btn_title_route).setVisibility(displayRoute ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.title_route_seperator).setVisibility(displayRoute ? View.VISIBLE : View.GONE);
	}
	
	public static void displayProfile(Activity activity, boolean displayProfile) {
		activity.findViewById(R.id.btn_title_profile).setVisibility(displayProfile ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.title_profile_seperator).setVisibility(displayProfile ? View.VISIBLE : View.GONE);
	}
	
	public static void displayCategory(Activity activity, boolean displayCategory) {
		activity.findViewById(R.id.btn_title_category).setVisibility(displayCategory ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.title_category_seperator).setVisibility(displayCategory ? View.VISIBLE : View.GONE);
	}
	
	public static void switchToggleDrawable(Activity activity) {
		ImageButton btnToggle = (ImageButton) activity.findViewById(R.id.btn_title_toggle);
		btnToggle.setImageResource(R.drawable.ic_title_calendar);
	}
	
	public static void displaySearch(Activity activity, boolean displaySearch) {
		activity.findViewById(R.id.btn_title_search).setVisibility(displaySearch ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.title_search_seperator).setVisibility(displaySearch ? View.VISIBLE : View.GONE);
	}

	public static void displayRefresh(Activity activity, boolean displayRefresh) {
		activity.findViewById(R.id.btn_title_refresh).setVisibility(displayRefresh ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.title_refresh_seperator).setVisibility(displayRefresh ? View.VISIBLE : View.GONE);
	}
	
	public static void displayAgenda(Activity activity, boolean displayAgenda) {
		activity.findViewById(R.id.btn_title_agenda).setVisibility(displayAgenda ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.title_agenda_seperator).setVisibility(displayAgenda ? View.VISIBLE : View.GONE);
	}
	
	public static void displayAdvert(Activity activity, boolean displayAdvert) {
		activity.findViewById(R.id.footer_ad).setVisibility(displayAdvert ? View.VISIBLE : View.GONE);
	}
	
	public static void setTitle(Activity activity, String title) {
		TextView txtTitle = ((TextView)activity.findViewById(R.id.title_text));
		txtTitle.setText(title);
	}
	
	/**
	 * The string is formatted only when args are given, so a '%' in a plain title is kept as is.
	 */
	public static void setTitle(Activity activity, int resId, Object... args) {
		String title = activity.getString(resId);
		// A null varargs array, from an explicit null argument, is handled like no arguments.
		if (args == null || args.length == 0) {
			((TextView)activity.findViewById(R.id.title_text)).setText(title);
		} else {
			((TextView)activity.findViewById(R.id.title_text)).setText(String.format(title, args));
		}
	}
	
	/**
	 * Convert Dp to Pixel
	 */
	public static int dipToPixels(int dipValue, Context context) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // applyDimension multiplies by the display density and the cast truncates: 3 dp at density
	    // 1.5 is 4.5, returned as 4.
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}

	public static float dipToPixels(float dipValue, Context context) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // The float version keeps the fraction, giving 4.5 in the same case.
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
}
