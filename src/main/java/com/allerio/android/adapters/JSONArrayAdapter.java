package com.allerio.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds the objects of a JSONArray to rows, the way SimpleAdapter binds maps: the value of each
 * "from" key goes to the view with the matching "to" id, as text for a TextView and through
 * setViewImage for an ImageView. A key written "a+b" shows the values of a and b joined by a
 * space, e.g. "firstNames+lastNames". Item ids are the long value of idField, or the position
 * when there is none.
 */
public class JSONArrayAdapter extends BaseAdapter {

	private JSONArray data;
	private int rowLayout;
	private String[] from;
	private int[] to;
	private String idField;
	private LayoutInflater inflater;

	public JSONArrayAdapter(Context context, JSONArray data, int rowLayout, String[] from, int[] to) {
		this(context, data, rowLayout, from, to, null);
	}

	public JSONArrayAdapter(Context context, JSONArray data, int rowLayout, String[] from, int[] to,
			String idField) {
		this.data = data;
		this.rowLayout = rowLayout;
		this.from = from;
		this.to = to;
		this.idField = idField;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// The data array must be non-null.
		return data.length();
	}

	public Object getItem(int position) {
		// An element that is not an object gives null. Its row then binds empty text to every
		// view.
		return data.optJSONObject(position);
	}

	public long getItemId(int position) {
		JSONObject o = data.optJSONObject(position);
		// optLong gives 0 when idField is absent or not a number. The position is used only when
		// idField is null or the element is not an object.
		return (idField != null && o != null) ? o.optLong(idField) : position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row is fully rebound, because every mapped view gets a value, even an empty
		// one.
		View row = (convertView != null) ? convertView : inflater.inflate(rowLayout, parent, false);
		JSONObject o = data.optJSONObject(position);
		// The from array needs at least as many keys as the to array has ids. Extra keys are
		// ignored.
		for (int i = 0; i < to.length; i++) {
			View v = row.findViewById(to[i]);
			String value = getValue(o, from[i]);
			// A mapped view that is neither a TextView nor an ImageView is left unchanged.
			if (v instanceof TextView) {
				((TextView) v).setText(value);
			} else if (v instanceof ImageView) {
				setViewImage((ImageView) v, value);
			}
		}
		return row;
	}

	/**
	 * Shows an image value: a drawable resource id, else an image URI.
	 */
	public void setViewImage(ImageView v, String value) {
		try {
			// Any value that parses as an int is taken as a resource id, so a numeric field is
			// never read as a URI.
			v.setImageResource(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			v.setImageURI(Uri.parse(value));
		}
	}

	/**
	 * The text of each "+"-separated key, joined by a space; a missing or null field adds nothing.
	 */
	private static String getValue(JSONObject o, String key) {
		StringBuilder value = new StringBuilder();
		if (o != null) {
			// The + is escaped because split takes a regex. With {"a":"x","b":null}, the key "a+b"
			// gives "x".
			for (String part : key.split("\\+")) {
				if (!o.isNull(part)) {
					if (value.length() > 0) {
						value.append(' ');
					}
					value.append(o.optString(part));
				}
			}
		}
		return value.toString();
	}
}
