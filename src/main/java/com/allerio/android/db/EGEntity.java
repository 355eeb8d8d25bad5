/*
 * Models one business entity whose JSON record maps to a SQLite table of the same name, with each
 * array attribute stored in a child table named entity_array. The constructor sorts the attributes
 * into single-column ones and array ones and picks out the key. fromJSON then holds the record
 * that the SQL methods and getValue read. An update replaces the main row, then clears and refills
 * the child linking rows for that key; a delete removes the main row and its linking rows.
 */
package com.allerio.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 
 * Class used to model entities in the Event Genie business data. An
 * entity is represented by a name used both in its JSON form and as the
 * table name in SQL store, and a set of attributes describing its structure.
 * 
 */
public abstract class EGEntity {
	/**
	 * Naming convention for the attributes in our JSON
	 * 
	 *
	 */
	public interface CommonFields {
		//id fields
		public static final String _ID = "_id";
		public static final String ID = "id";

		//ICON fields
		public static final String ICON_ID = "_id";
		public static final String ICON_HEIGHT = "height";
		public static final String ICON_WIDTH = "width";
		public static final String ICON_URL = "url";

		//SPONSOR fields
		public static final String SPONSOR_EXHIBITOR = "exhibitor";
		public static final String SPONSOR_INFOPAGE = "infoPage";
		public static final String SPONSOR_LINKTYPE = "linkType";
		public static final String SPONSOR_BANNER_URL = "bannerUrl";
		public static final String SPONSOR_SHOW_BANNER = "showBanner";

		
		//address fields
		public static final String ADDRESS_COUNTY = "county";
		public static final String ADDRESS_POSTCODE = "postCode";
		public static final String ADDRESS_COUNTRY = "country";
		public static final String ADDRESS_1 = "address1";
		public static final String ADDRESS_2 = "address2";
		public static final String ADDRESS_3 = "address3";
		public static final String ADDRESS_TOWN = "town";	

		//contact fields
		public static final String CONTACT_TELEPHONE = "telephone";	
		public static final String CONTACT_TELEPHONE2 = "telephone2";
		public static final String CONTACT_FAX = "fax";	
		public static final String CONTACT_EMAIL = "email";	
		public static final String CONTACT_WWW = "www";	
		public static final String CONTACT_YOUTUBE = "youtubeUrl";	
		public static final String CONTACT_TWITTER = "twitter";	
		public static final String CONTACT_LINKEDIN = "linkedIn";	
		public static final String CONTACT_FACEBOOK = "facebook";	
		public static final String CONTACT_BLOG = "blogUrl";

		//data fields
		public static final String CREATED_BY = "createdBy";
		public static final String CREATED_DATE = "createdDate" ;
		public static final String MODIFIED_BY = "modifiedBy";
		public static final String MODIFIED_DATE = "modifiedDate";

		//running time
		public static final String RUNNING_TIME_TO = "to";
		public static final String RUNNING_TIME_FROM = "from";
	}
	
	/**
	 * These are reusable attribute definitions; NAME also serves as the key read inside the nested
	 * country object of ADDRESS_ATTRS.
	 */
	protected static final EGAttribute USERNAME = new EGAttribute("username", EGAttribute.Type.STRING);
	protected static final EGAttribute NAME = new EGAttribute("name", EGAttribute.Type.STRING);

	protected static final EGAttribute[] CONTACT_ATTRS = new EGAttribute[] { 
		new EGAttribute(CommonFields.CONTACT_TELEPHONE, EGAttribute.Type.STRING),
		new EGAttribute(CommonFields.CONTACT_TELEPHONE2, EGAttribute.Type.STRING),
		new EGAttribute(CommonFields.CONTACT_FAX, EGAttribute.Type.STRING),
		new EGAttribute(CommonFields.CONTACT_EMAIL, EGAttribute.Type.STRING),
		new EGAttribute(CommonFields.CONTACT_WWW, EGAttribute.Type.STRING), 
		new EGAttribute(CommonFields.CONTACT_YOUTUBE, EGAttribute.Type.STRING), 
		new EGAttribute(CommonFields.CONTACT_TWITTER, EGAttribute.Type.STRING), 
		new EGAttribute(CommonFields.CONTACT_LINKEDIN, EGAttribute.Type.STRING), 
		new EGAttribute(CommonFields.CONTACT_FACEBOOK, EGAttribute.Type.STRING), 
		new EGAttribute(CommonFields.CONTACT_BLOG, EGAttribute.Type.STRING) };

	/**
	 * The country is a reference, so its column holds the name field of the nested country object
	 * rather than the object itself.
	 */
	protected static final EGAttribute[] ADDRESS_ATTRS = new EGAttribute[] { 
		new EGAttribute(CommonFields.ADDRESS_COUNTY, EGAttribute.Type.STRING),
		new EGAttribute(CommonFields.ADDRESS_POSTCODE, EGAttribute.Type.STRING), 
		new EGAttribute(CommonFields.ADDRESS_1, EGAttribute.Type.STRING), 
		new EGAttribute(CommonFields.ADDRESS_2, EGAttribute.Type.STRING), 
		new EGAttribute(CommonFields.ADDRESS_3, EGAttribute.Type.STRING), 
		new EGAttribute(CommonFields.ADDRESS_TOWN, EGAttribute.Type.STRING), 
		new EGAttributeReference(CommonFields.ADDRESS_COUNTRY, NAME) };

	/**
	 * Height, width and id are read as longs, so values that cannot be read as numbers become
	 * NULL.
	 */
	protected static final EGAttribute[] ICON_ATTRS = new EGAttribute[] { 
		new EGAttribute(CommonFields.ICON_HEIGHT, EGAttribute.Type.LONG), 
		new EGAttribute(CommonFields.ICON_WIDTH, EGAttribute.Type.LONG), 
		new EGAttribute(CommonFields.ICON_ID, EGAttribute.Type.LONG),
		new EGAttribute(CommonFields.ICON_URL, EGAttribute.Type.STRING) };

	/**
	 * Both running-time bounds go through the date conversion before they are stored.
	 */
	protected static final EGAttribute[] RUNNING_TIME_ATTRS = new EGAttribute[] { 
		new EGAttribute(CommonFields.RUNNING_TIME_TO, EGAttribute.Type.DATE), 
		new EGAttribute(CommonFields.RUNNING_TIME_FROM, EGAttribute.Type.DATE) };

	protected static final EGAttribute[] SPONSOR_ATTRS = new EGAttribute[] { 
		new EGAttribute(CommonFields.SPONSOR_BANNER_URL, EGAttribute.Type.STRING), 
		new EGAttribute(CommonFields.SPONSOR_EXHIBITOR, EGAttribute.Type.LONG), 
		new EGAttribute(CommonFields.SPONSOR_INFOPAGE, EGAttribute.Type.LONG),
		new EGAttribute(CommonFields.SPONSOR_LINKTYPE, EGAttribute.Type.LONG), 
		new EGAttribute(CommonFields.SPONSOR_SHOW_BANNER, EGAttribute.Type.BOOLEAN) };

	protected static final EGAttribute[] ATTRS = new EGAttribute[] { };
	
	/**
	 * Holds the attributes stored as columns of the entity's own table, keyed by name; a later
	 * attribute with the same name replaces an earlier one.
	 */
	private HashMap<String, EGAttribute> atomicAttributes;
	/**
	 * Holds the array attributes, each stored as rows of its own child table.
	 */
	private HashMap<String, EGAttributeArray> arrayAttributes;
	private EGAttribute key;
	private String name;
	/**
	 * Holds the record last given to fromJSON; the SQL methods and getValue read their fields from
	 * it.
	 */
	private JSONObject json;

	/**
	 * Leaves name, key and both maps unset, so the SQL methods need an entity built with the other
	 * constructor.
	 */
	public EGEntity() {}
	public EGEntity(String entityName, EGAttribute[] attrs) {
		name = entityName;
		atomicAttributes = new HashMap<String, EGAttribute>();
		arrayAttributes = new HashMap<String, EGAttributeArray>();
		EGAttribute attr;
		for (int i=0; i<attrs.length; i++) {
			attr = attrs[i];
			if (attr.getType() != EGAttribute.Type.ARRAY)
				atomicAttributes.put(attr.getName(), attr);
			else
				arrayAttributes.put(attr.getName(), (EGAttributeArray) attr);
			// If several attributes are marked as key, the last one wins; the update and delete
			// methods dereference key, so one must exist.
			if (attr.isKey())
				key = attr;
		}
	}

	public void fromJSON(JSONObject o) {
		// Keeps a reference to the object; it must be called before the SQL methods, which read
		// fields from it.
		json = o;
	}

	public EGAttribute getKey() {
		return key;
	}

	public String getValue(String name) {
		// optString gives an empty string for a missing field; null comes back only when no record
		// is set.
		return (json != null) ? json.optString(name) : null;
	}

	/**
	 * Builds the main-table row from the single-column attributes only; doSQLiteUpdates handles
	 * the array attributes.
	 */
	private ContentValues toSQLiteContent() {
		ContentValues row = new ContentValues();
		for (Map.Entry<String, EGAttribute> attr : atomicAttributes.entrySet()) 
			attr.getValue().putSQLValue(json, row, null);
		return row;
	}

	public void doSQLiteDeleteAll(SQLiteDatabase db) {
		String table = name;
		// Clears only the entity's own table; the child linking tables keep their rows.
		db.delete(table, null, null);
		Log.i("AlleRio", table + " - all rows deleted!!");
	}

	public void doSQLiteDelete(SQLiteDatabase db, String where, String[] args) {
		String table = name;
		int deleted = db.delete(table, where, args);
		Log.i("AlleRio", table + " - " + deleted + " rows deleted!!");
	}
	
	/**
	 * REPLACE removes any existing row that conflicts on a unique or primary key before inserting.
	 * After that, each child table loses its old linking rows for this id.
	 */
	public void doSQLiteUpdates(SQLiteDatabase db) {
		ContentValues row = toSQLiteContent();
		String[] cols = new String[1]; cols[0] = key.getName(); 
		String where = key.getName()+"=?";
		String table = name;
		// The id is read back from the built row, so it is the key column's stored value; ""+id
		// turns a null id into the text "null".
		String id = row.getAsString(key.getName());
		String[] args = new String[1]; args[0] = ""+id;
		db.replace(table, null, row);

		HashMap<String, ArrayList<ContentValues>> updates = new HashMap<String, ArrayList<ContentValues>>();
		ArrayList<ContentValues> rows;
		for (Map.Entry<String, EGAttributeArray> attr : arrayAttributes.entrySet()) {
			rows  = new ArrayList<ContentValues>();
			// For an entity session with key id and array speakers, the child table is
			// session_speakers and the filter is session_id=?.
			table = name+"_"+attr.getValue().getName();
			
			where = name+"_"+key.getName()+"=?";
			db.delete(table, where, args);
			attr.getValue().putSQLValues(name, key, id, json, rows);
			updates.put(table, rows);
		}

		// Inserts run only after every child table has been cleared, and each set of rows goes to
		// the table it was built for.
		for (String t : updates.keySet()) { 
			rows = updates.get(t);
			for (ContentValues r : rows) {
				db.insert(t, null, r);
			}
		}
	}	

	public void doSQLiteDeletes(SQLiteDatabase db) {
		ContentValues row = toSQLiteContent();
		String where = key.getName()+"=?";
		String table = name;
		// The id comes from the JSON field literally named "key", not from the key attribute's
		// field; if that field is absent, optString gives an empty string.
		String[] args = new String[1]; args[0] = getValue("key");
		int count = db.delete(table, where, args);
		if (count >= 1)
			Log.i("AlleRio", table + " " + count + " rows deleted");
		else
			if (count == 0)
				Log.i("AlleRio", table + " " + count + " rows deleted! - " + where + args[0]); 

		// The same id then removes linking rows from every child table, whether or not a main row
		// was deleted.
		for (Map.Entry<String, EGAttributeArray> attr : arrayAttributes.entrySet()) {
			table = name+"_"+attr.getValue().getName();		
			where = name+"_"+key.getName()+"=?";
			db.delete(table, where, args);
		}
	}	

	public abstract EGEntity createInstance();

	public String getName() {
		return name;
	}

	@SuppressWarnings("unused")
	private void logContent(ContentValues row) {
		Set<Map.Entry<String, Object>> s = row.valueSet();
		Log.i("AlleRio", "*************** " + name +": ***************");
		for (Map.Entry<String, Object> e : s)
			Log.i("AlleRio", e.getKey()+"="+e.getValue());
		Log.i("AlleRio", "******************************");
	}
}
