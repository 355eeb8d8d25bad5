/*
 * Turns a JSON array field into linking rows, one per element. The element reference attribute
 * builds each row, using the element's index as its sequence number and the parent's id as a
 * foreign key.
 */
package com.allerio.android.db;

import android.content.ContentValues;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EGAttributeArray extends EGAttribute {
	private EGAttributeReference attr;

	public EGAttributeArray(String name, EGAttributeReference attr) {
		super(name, Type.ARRAY);
		this.attr = attr;
	}

	public void putSQLValues(String parentName, EGAttribute parentKey,
			String parentId, JSONObject json, ArrayList<ContentValues> rows) {
		JSONObject o;
		String v;
		JSONArray jarr = json.optJSONArray(name);
		// If the field holds no array, no rows are added; object elements supply the key from
		// inside the object, and other elements supply their text.
		if (jarr != null)
			for (int i=0; i<jarr.length(); i++) {
				o = jarr.optJSONObject(i);
				if (o != null)
					rows.add(attr.getSQLLinkingRow(o, i, parentName, parentKey, parentId, name));
				else {
					v = jarr.optString(i);
					rows.add(attr.getSQLLinkingRow(v, i, parentName, parentKey, parentId, name));
				}
			}
	}
}
