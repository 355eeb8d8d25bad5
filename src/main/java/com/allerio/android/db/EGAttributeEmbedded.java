/*
 * Flattens a nested JSON object into the parent row: each inner attribute writes a column named
 * outer_inner, so an address with a town fills address_town. An absent object writes no columns at
 * all, and the passed column name is ignored.
 */
package com.allerio.android.db;

import android.content.ContentValues;

import org.json.JSONObject;

public class EGAttributeEmbedded extends EGAttribute {
	private EGAttribute[] attrs;

	public EGAttributeEmbedded(String name, EGAttribute[] attrs) {
		super(name, Type.EMBEDDED);
		this.attrs = attrs;
	}

	public EGAttribute[] getAttrs() {
		return attrs;
	}

	@Override
	public void putSQLValue(JSONObject json, ContentValues row, String fname) {
		JSONObject emb = json.optJSONObject(name);
		if (emb != null) {
			EGAttribute a;
			for (int i=0; i<attrs.length; i++) {
				a = attrs[i];
				a.putSQLValue(emb, row, name+"_"+a.getName());
			}
		}
	}
}
