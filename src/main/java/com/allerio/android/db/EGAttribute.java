/*
 * Describes one typed field of a JSON record and copies its value into a ContentValues row for
 * SQLite, converting by type: strings as text, dates through ScheduleUtils.toSQLDateString, and
 * booleans, longs and doubles as native values. Subclasses override the copy for nested objects,
 * references and arrays.
 */
package com.allerio.android.db;

import android.content.ContentValues;

import com.allerio.android.utils.ScheduleUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing one atomic EG attribute. Eg a String, a Long etc
 *
 */
public class EGAttribute{

	/**
	 * The base copy handles only the first five types; EMBEDDED, REFERENCE and ARRAY fall through
	 * its switch and write nothing there.
	 */
	public enum Type  { STRING, LONG, DATE, FLOAT, BOOLEAN, EMBEDDED, REFERENCE, ARRAY }
	protected Type type;
	protected String name;
	protected boolean isKey = false;

	public EGAttribute(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public EGAttribute(String name, Type type, boolean isKey) {
		this(name, type);
		this.isKey = isKey;
	}

	public String getName() {
		return name;
	}
	public Type getType() {
		return type;
	}
	public boolean isKey() {
		return isKey;
	}

	public void putSQLValue(JSONObject json, ContentValues row, String fname) {
		// A null column name means the column takes the JSON field's name.
		fname = (fname==null) ? name : fname;
		try {
			switch (type) {
			case STRING:
				String val = json.getString(name);
				putString(fname, val, row);
				break;
			case DATE:
				val = json.getString(name);
				putString(fname, ScheduleUtils.toSQLDateString(val), row);
				break;
			case BOOLEAN:
				row.put(fname, json.getBoolean(name));
				break;
			case LONG:
				row.put(fname, json.getLong(name));
				break;
			case FLOAT:
				row.put(fname, json.getDouble(name));
				break;
			}
		} catch (JSONException e1) {
			// A missing field, or one that cannot be coerced to the type, throws JSONException, so
			// the column is set to NULL rather than left out of the row.
			row.putNull(fname);
		}
	}

	public void putSQLValue(String val, ContentValues row, String fname) {
		fname = (fname==null) ? name : fname;
		putString(fname, val, row);
	}

	private void putString(String fname, String s, ContentValues row) {
		// A JSON null read with getString arrives as the text "null", so both that text and a Java
		// null become SQL NULL.
		if ((s == null) || s.equals("null"))
			row.putNull(fname);
		else
			row.put(fname, s);
	}
}
