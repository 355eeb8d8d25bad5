/*
 * Stores a reference to another record as the value of the key attribute found inside a nested
 * object. For array elements it also builds linking rows that carry a sequence number, the
 * parent's foreign key and the referenced key.
 */
package com.allerio.android.db;

import android.content.ContentValues;

import org.json.JSONObject;

public class EGAttributeReference extends EGAttribute {
	private EGAttribute key;

	public EGAttributeReference(String name, EGAttribute key) {
		super(name, Type.REFERENCE);
		this.key = key;
	}

	public void putSQLValue(JSONObject json, ContentValues row, String fname) {
		fname = (fname==null) ? name : fname;
		JSONObject emb = json.optJSONObject(name);
		// Without the nested object no column is written, whereas a missing plain field is set to
		// NULL by the base class.
		if (emb != null)
			key.putSQLValue(emb, row, fname);
	}

	public ContentValues getSQLLinkingRow(JSONObject json, int seqNo,
			String parentName, EGAttribute parentKey, String parentId, String child) {
		ContentValues row = prepareRow(seqNo, parentName, parentKey, parentId);
		// The key value goes into a column named after the array, not after the key.
		key.putSQLValue(json, row, child);
		return row;
	}

	public ContentValues getSQLLinkingRow(String value, int seqNo,
			String parentName, EGAttribute parentKey, String parentId, String child) {
		ContentValues row = prepareRow(seqNo, parentName, parentKey, parentId);
		key.putSQLValue(value, row, child);
		return row;
	}

	private ContentValues prepareRow(int seqNo, String parentName,
			EGAttribute parentKey, String parentId) {
		ContentValues row = new ContentValues();
		row.put("seqNo", seqNo);
		// The foreign key column is parentName_keyName, e.g. session_id. For a non-STRING key,
		// parentId must parse as a long, or parseLong throws NumberFormatException.
		if (parentKey.getType() == Type.STRING)
			row.put(parentName+"_"+parentKey.getName(), parentId);
		else
			row.put(parentName+"_"+parentKey.getName(), Long.parseLong(parentId));
		return row;
	}
}
