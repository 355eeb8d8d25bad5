/*
 * Wraps a SQLite database that ships in the app's assets and is opened through SQLiteAssetHelper.
 * It answers the app's read queries about exhibitors, products, speakers, sessions, the schedule,
 * messages, articles, maps and tags, and each reader returns a Cursor already moved to its first
 * row. Most readers build their SQL with SQLiteQueryBuilder from optional arguments. Each filter
 * that is set replaces the where clause of the ones checked before it, so only the last applied
 * condition narrows the result. The schedule and track readers merge a second table through a
 * UNION whose where clause appears in both halves, so they bind their arguments twice through
 * rawQuery. Favourites are written to local tables by applyFav and, when a visitor is logged in,
 * also sent to the network in the background by FavouriteTask; callers own the returned cursors
 * and must close them.
 */
package com.allerio.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.AsyncTask;
import android.util.Log;

import com.allerio.android.model.AgendaItem;
import com.allerio.android.model.Article;
import com.allerio.android.model.Category;
import com.allerio.android.model.Exhibitor;
import com.allerio.android.model.FavouriteExhibitor;
import com.allerio.android.model.FavouriteSpeaker;
import com.allerio.android.model.InfoPage;
import com.allerio.android.model.Map;
import com.allerio.android.model.Meeting;
import com.allerio.android.model.Message;
import com.allerio.android.model.Product;
import com.allerio.android.model.ProductCategory;
import com.allerio.android.model.Session;
import com.allerio.android.model.Speaker;
import com.allerio.android.model.Subsession;
import com.allerio.android.model.Tag;
import com.allerio.android.net.Login;
import com.allerio.android.net.Network;
import com.allerio.android.utils.ScheduleUtils;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AlleRioDatabase extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = "allerio.db";
    /**
     * Raising this above the version stored on the device makes the helper run an upgrade on the
     * next open; needsCreateOrUpgrade compares the file against this same value.
     */
    private static final int DATABASE_VERSION = 26;
    // Force upgrades on devices with versions less than this.
	private static final int DATABASE_FORCE_UPGRADE_VERSION = 24; 
	public static final String SPEAKER_TYPE_SPEAKER = "speakers";
	public static final String SPEAKER_TYPE_KEY_SPEAKER = "keySpeakers";
	public static final String SPEAKER_TYPE_CO_CHAIR = "coChairs";
	public static final String SPEAKER_TYPE_LEAD_CHAIR = "coChairs";
    public static final String SPEAKER_TYPE_SPEAKER_SS = "speakers";
    public static final String SPEAKER_TYPE_KEY_SPEAKER_SS = "keySpeakers";
    public static final String SPEAKER_TYPE_CO_CHAIR_SS = "coChairs";
    public static final String SPEAKER_TYPE_LEAD_CHAIR_SS = "";
	/**
	 * These are the same strings getSpeakers tests its type against to choose sessions_id or
	 * subsessions_id as the filter column.
	 */
	public static final String TYPE_SESSIONS = "sessions";
    public static final String TYPE_SUBSESSIONS = "subsessions";

    /**
     * Application context, used to find the database file, to check login state and to build
     * Network instances for favourite sync.
     */
    private final Context mContext;

	public AlleRioDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// A device holding a database older than DATABASE_FORCE_UPGRADE_VERSION gets the asset
		// copy again instead of stepwise upgrades, so rows written locally, such as favourites,
		// are replaced along with it.
		setForcedUpgradeVersion(DATABASE_FORCE_UPGRADE_VERSION);
		mContext = context;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Closes any database the helper still holds open when this object is finalized.
		close();
		super.finalize();
	}

	public String[] tablesForValidation() {
		return new String[] { "exhibitors", "speakers", "locations" };
	}

	/**
	 * True when the database has still to be copied from the assets or is not at DATABASE_VERSION.
	 * The file is looked at directly, where the helper keeps it, because opening it through the
	 * helper would create or upgrade it.
	 */
	public boolean needsCreateOrUpgrade() {
		File file = new File(mContext.getApplicationInfo().dataDir + "/databases/" + DATABASE_NAME);
		if (!file.exists()) {
			return true;
		}
		SQLiteDatabase db = null;
		try {
			// The file is opened read only and closed in finally, so the check itself never writes
			// the file or changes its version.
			db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			// For example, a file left at version 25 while DATABASE_VERSION is 26 returns true.
			return db.getVersion() != DATABASE_VERSION;
		} catch (SQLiteException e) {
			// A file that SQLite cannot open, such as a damaged one, counts as needing creation.
			return true;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Delegates with no exhibitor filter and passes favourite on unchanged.
	 */
	public Cursor getProducts(Long id, String category, String filter, boolean favourite) {
		return getProducts(id, category, filter, null, favourite);
	}

	/**
	 * Only the last filter that is set applies, in the order id, filter, category, exhibitor. For
	 * example, id 5 with exhibitor 9 yields products.exhibitor=9 but still selects the detail
	 * columns, since the column set follows id alone.
	 */
	public Cursor getProducts(Long id, String category, String filter, Long exhibitor, boolean favourite) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String[] sqlSelectSummary = { Product.ENTITY_NAME + ".id _id", Product.ENTITY_NAME + ".id id", Product.ENTITY_NAME + ".name name", Product.ENTITY_NAME + ".mainImageUrl mainImageUrl",
		        Product.ENTITY_NAME + ".exhibitor exhibitor", Exhibitor.ENTITY_NAME + ".name exhibitorName",
		};
		String[] sqlSelectDetail = {
		        Product.ENTITY_NAME + ".id _id", Product.ENTITY_NAME + ".id id", Product.ENTITY_NAME + ".name name",
		        Product.ENTITY_NAME + ".contact_email contact_email", Product.ENTITY_NAME + ".contact_fax contact_fax", Product.ENTITY_NAME + ".contact_telephone contact_telephone",  
		        Product.ENTITY_NAME + ".contact_www contact_www", Product.ENTITY_NAME + ".contact_blogUrl contact_blogUrl", Product.ENTITY_NAME + ".contact_facebook contact_facebook", Product.ENTITY_NAME + ".contact_twitter contact_twitter",
		        Product.ENTITY_NAME + ".contact_twitter contact_twitter", Product.ENTITY_NAME + ".contact_linkedIn contact_linkedIn", Product.ENTITY_NAME + ".contact_youtubeUrl contact_youtubeUrl",
		        Product.ENTITY_NAME + ".shareUrl shareUrl", Product.ENTITY_NAME + ".fullDescription fullDescription",
		        Product.ENTITY_NAME + ".mainImageUrl mainImageUrl", Product.ENTITY_NAME + ".customField1 customField1", Product.ENTITY_NAME + ".customField2 customField2", Product.ENTITY_NAME + ".customField3 customField3", Product.ENTITY_NAME + ".customField4 customField4", Product.ENTITY_NAME + ".customField5 customField5",
		        Product.ENTITY_NAME + ".exhibitor exhibitor", Exhibitor.ENTITY_NAME + ".name exhibitorName",
        };
		// A non-null id selects the detail columns, whichever filter wins the where clause.
		String[] sqlSelect = (id == null ? sqlSelectSummary : sqlSelectDetail);
		// The left join keeps products whose exhibitor row is missing, with a NULL exhibitorName.
		String sqlTables = Product.ENTITY_NAME + " LEFT OUTER JOIN " + Exhibitor.ENTITY_NAME + " ON (" + Product.ENTITY_NAME + ".exhibitor = "+ Exhibitor.ENTITY_NAME + ".id)";
		String sqlWhere = null;
		String sqlWhereArgs[] = null;

		if (id != null) {
			sqlWhere = "products.id=?";
			sqlWhereArgs = new String[] { id.toString() };
		}
		
		if (filter != null) {
			sqlWhere = "products.name like ?";
			sqlWhereArgs = new String[] { "%" + filter + "%" };
		}

		if (category != null) {
			// The category join exists only in this case, so c.categories is referenced by no
			// other where clause.
			sqlTables += " LEFT OUTER JOIN products_categories c ON (products.id = c.products_id)";
			sqlWhere = "c.categories=?";
			sqlWhereArgs = new String[] { category };
		}

		if (exhibitor != null) {
			sqlWhere = "products.exhibitor=?";
			sqlWhereArgs = new String[] { exhibitor.toString() };
		}
		
		String orderBy = Product.ENTITY_NAME + ".name COLLATE NOCASE";
		
		qb.setTables(sqlTables);
		// DISTINCT removes the repeated rows that the left joins can produce.
		qb.setDistinct(true);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, orderBy);
		// The cursor is positioned on the first row so callers can read it directly; an empty
		// result leaves it after the last row.
		c.moveToFirst();

		return c;
	}

	/**
	 * Delegates with no session filter.
	 */
	public Cursor getExhibitors(Long id, String category, boolean emptyCategory, String country, boolean emptyCountry, String filter, String location, boolean featured, boolean favourite) {
		return getExhibitors(id, category, emptyCategory, country, emptyCountry, filter, location, null, featured, favourite);
	}

	/**
	 * Conditions overwrite one another; from strongest to weakest the precedence is sessionId,
	 * location, filter, id, favourite, featured, emptyCountry, country, emptyCategory, category.
	 * isFavourite is true when a row exists in favouriteexhibitors.
	 */
	public Cursor getExhibitors(Long id, String category, boolean emptyCategory, String country, boolean emptyCountry, String filter, String location, Long sessionId, boolean featured, boolean favourite) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String[] sqlSelectDetail = {
		        Exhibitor.ENTITY_NAME + ".id _id", Exhibitor.ENTITY_NAME + ".id id", Exhibitor.ENTITY_NAME + ".name name", "briefDescription", "category", "contact_email", "contact_fax", "contact_telephone", "contact_www",
		        "address_address1", "address_address2", "address_address3", "address_country", "address_county", "address_postCode", "address_town", 
		        "exhibitorType", "featured", "fullDescription",
		        "locations", "shareUrl", "logoUrl", "f.exhibitor IS NOT NULL isFavourite",
        };
		String[] sqlSelectSummary = { Exhibitor.ENTITY_NAME + ".id _id", Exhibitor.ENTITY_NAME + ".id id", Exhibitor.ENTITY_NAME + ".name name", "category", "address_country",
		        "exhibitorType", "featured", "locations", "shareUrl", "logoUrl", "f.exhibitor IS NOT NULL isFavourite",
        };
        // The location and session joins are always present, so their where clauses can be chosen
        // later without changing the table list. Each join can multiply rows, which DISTINCT
        // collapses.
        String sqlTables = "exhibitors LEFT OUTER JOIN exhibitors_locations ON (exhibitors.id = exhibitors_locations.exhibitors_id)";
		sqlTables += " LEFT OUTER JOIN sessions_exhibitors c ON (c.exhibitors = exhibitors.id)";
		sqlTables += " LEFT OUTER JOIN favouriteexhibitors f ON (exhibitors.id = f.exhibitor)";
		String sqlWhere = null;
		String sqlWhereArgs[] = null;

		if (category != null) {
			sqlTables += " LEFT OUTER JOIN exhibitors_subcategories d ON (exhibitors.id = d.exhibitors_id)";
			// Matches either the main category column or any subcategory link, which is why the
			// category value is bound twice.
			sqlWhere = "category=? OR d.subcategories=?";
			sqlWhereArgs = new String[] { category, category };
		}
		
		if (emptyCategory == true) {
			sqlWhere = "category IS NULL";
		}

		if (country != null) {
			sqlWhere = "address_country=?";
			sqlWhereArgs = new String[] { country };
		}
		
		if (emptyCountry == true) {
			sqlWhere = "address_country IS NULL";
		}
		
		if (featured == true) {
			sqlWhere = "featured=1";
		}
		
		if (favourite == true) {
			sqlWhere = "f.exhibitor IS NOT NULL";
		}
		
		if (id != null) {
			sqlWhere = "exhibitors.id=?";
			sqlWhereArgs = new String[] { id.toString() };
		}
		
		if (filter != null) {
			sqlWhere = "exhibitors.name like ?";
			sqlWhereArgs = new String[] { "%" + filter + "%" };
		}
			
		if (location != null) {
			sqlWhere = "exhibitors_locations.locations=?";
			sqlWhereArgs = new String[] { location };
		}
		
		if (sessionId != null) {
    		sqlWhere = "c.sessions_id=?";
    		sqlWhereArgs = new String[] {sessionId+"" };
    	}

		String orderBy = "exhibitors.name COLLATE NOCASE";

    	qb.setTables(sqlTables);
    	qb.setDistinct(true);
		// id alone decides between the detail and summary columns; both include isFavourite.
		Cursor c = qb.query(db, ((id == null) ? sqlSelectSummary : sqlSelectDetail), sqlWhere, sqlWhereArgs, null, null, orderBy);
		c.moveToFirst();
		
		return c;
	}
	
	/**
	 * Lists the distinct visitor values linked to one exhibitor in the table named by the
	 * exhibitor entity name plus _visitors.
	 */
	public Cursor getExhibitorVisitors(Long exId) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = { "visitors" };
		String sqlTables = Exhibitor.ENTITY_NAME + "_visitors";
		String sqlWhere = "exhibitors_id=?";
		String sqlWhereArgs[] = new String[] { "" + exId };

		qb.setDistinct(true);
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, null);
		c.moveToFirst();

		return c;
	}
	
	public Cursor getExhibitorCategories() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// The constant 0 fills the _id column that Android cursor adapters expect, and every row
		// gets the same value.
		String[] sqlSelect = { "0 _id", "category" };
		String sqlTables = "exhibitors";
		String sqlWhere = "category NOT NULL";
		String sqlWhereArgs[] = null;
		String sqlOrder = "category COLLATE NOCASE";

		qb.setDistinct(true);
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder);
		c.moveToFirst();

		return c;
	}

	public Cursor getExhibitorCountries(boolean includeEmpties) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Distinct non-null countries, sorted case-insensitively, with the same constant _id as
		// the category list.
		String[] sqlSelect = { "0 _id", "address_country" };
		String sqlTables = "exhibitors";
		String sqlWhere = "address_country NOT NULL";
		String sqlWhereArgs[] = null;
		String sqlOrder = "address_country COLLATE NOCASE";
		
		if (includeEmpties) {
			sqlWhere = "0=1";
		}

		qb.setDistinct(true);
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder);
		c.moveToFirst();

		return c;
	}

	/**
	 * which 0 reads the exhibitor category table and any other value reads the product category
	 * table; a null parentId lists the top-level categories.
	 */
	public Cursor getChildExhibitorCategories(int which, String parentId) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = { "0 _id", "name" };
		String sqlTables;
		if (which == 0) {
			sqlTables = Category.ENTITY_NAME;
		} else {
			sqlTables = ProductCategory.ENTITY_NAME;
		}
		String sqlWhere = "parent=?";
		if (parentId == null) {
			sqlWhere = "parent IS NULL";
		}
		// A null parentId must leave the arguments null, because 'parent IS NULL' has no
		// placeholder to bind.
		String sqlWhereArgs[] = new String[] { parentId };
		if (parentId == null) {
			sqlWhereArgs = null;
		}
		String sqlOrder = "name COLLATE NOCASE";

		qb.setDistinct(true);
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder);
		c.moveToFirst();

		return c;
	}

	/**
	 * Appends id and then each ancestor found by following the parent column of the categories
	 * table, so ret runs from the given category up to its root. For example, B with parent A,
	 * where A has no parent, adds B and then A. A null id adds nothing.
	 */
	public void buildCategoryTree(String id, ArrayList<String> ret) {
		if (id != null) {
			ret.add(id);
			SQLiteDatabase db = getReadableDatabase();
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			
			String[] sqlSelect = { "parent" };
			String sqlTables = "categories";
			String sqlWhere = "name=?";
			String sqlWhereArgs[] = new String[] { id };
			String sqlOrder = null;

			qb.setDistinct(true);
			qb.setTables(sqlTables);
			Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder);
			c.moveToFirst();
			// The recursion stops at a category with no parent or one that is not in the table.
			if (!c.isAfterLast())
			{
				// The cursor is closed before recursing, so only one cursor is open at a time.
				String nextId = c.getString(c.getColumnIndexOrThrow("parent"));
				c.close();
				if (nextId != null) {
					buildCategoryTree(nextId, ret);
				}
			}
			else
			{
				c.close();
			}
		}
	}
	
	/**
	 * Lists event days ordered by start time. With favourite, rows are grouped per day and kept
	 * only when the day has a session or subsession on the agenda, or any meeting.
	 */
	public Cursor getDays(boolean favourite) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = { "0 _id", "a.name name", "a.runningTime_from runningTime_from" };
        // The left joins keep days with no sessions, and without favourite DISTINCT reduces each
        // day to one row.
        String sqlTables = "eventdays a LEFT OUTER JOIN sessions b ON (a.name = b.eventDay) LEFT OUTER JOIN subsessions c ON (b.id = c.session) LEFT OUTER JOIN agendaitems f ON (b.id = f.relatedSession) LEFT OUTER JOIN agendaitems fs ON (c.id = fs.relatedSubSession) LEFT OUTER JOIN meetings m ON (a.name = m.eventDay)";
		String sqlOrder = "a.runningTime_from";
		String sqlGroupby = null;
		String sqlHaving = null;

		if (favourite) {
			sqlGroupby = "a.name, a.runningTime_from";
			// max over the joined agenda rows is NULL when a day has none, and NULL>0 is not true,
			// so such days drop out.
			sqlHaving = "(max(f.relatedSession)>0 OR max(fs.relatedSubSession)>0 OR max(m.id)>0)";
		}

		qb.setDistinct(true);
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, null, null, sqlGroupby, sqlHaving, sqlOrder);
		c.moveToFirst();

		return c;
	}

	/**
	 * Returns track name, colour and priority for sessions on the given day, or on all days when
	 * whichDay is null. With favourite, tracks holding an agenda session are merged through a
	 * UNION with a 'My Meetings' pseudo track.
	 */
	public Cursor getTracks(String whichDay, boolean favourite) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String[] sqlSelect = { "0 _id", "track", "colour", "priority" };
		// Columns this table really provides; buildUnionSubQuery writes NULL for any other union
		// column.
		final Set<String> colsPresent = new HashSet<String>();
		colsPresent.add("0 _id");
		colsPresent.add("track");
		colsPresent.add("colour");
		colsPresent.add("priority");

		String sqlTables = "sessions a LEFT OUTER JOIN tracks b ON (a.track = b.name) LEFT OUTER JOIN agendaitems f ON (a.id = f.relatedSession)";
		String sqlWhere = null;
		String sqlWhereArgs[] = null;
		String sqlOrder = "priority";
		String sqlGroupby = null;
		String sqlHaving = null;

		// A null day leaves the where clause empty, so the union branch then binds nothing.
		if (whichDay != null) {
			sqlWhere = "a.eventDay=?";
			sqlWhereArgs = new String[] { whichDay };
		}

		if (favourite) {
			sqlGroupby = "track, colour, priority";
			sqlHaving = "(max(f.relatedSession)>0)";
		}

		// setDistinct also makes buildUnionQuery join the halves with UNION rather than UNION ALL,
		// so all meetings on the day collapse into one 'My Meetings' row.
		qb.setDistinct(true);
		qb.setTables(sqlTables);
		Cursor c;
		if (!favourite) {
			c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, sqlGroupby, sqlHaving, sqlOrder);
        } else {
            String sessionsUnion = qb.buildUnionSubQuery("source_table", sqlSelect, colsPresent, 0, "TEXT", sqlWhere, sqlWhereArgs, sqlGroupby,
                    sqlHaving);

            // Meetings get a fixed track name, colour and priority 100; sorted by priority, that
            // row follows every track with a lower priority value.
            String[] sqlSelectMeetings = { "0 _id", "'My Meetings' track", "'#000000' colour", "100 priority" };
            sqlTables = "meetings a";
            // The set is edited in place, so the sessions subquery must be built before these
            // changes.
            colsPresent.remove("track");
            colsPresent.remove("colour");
            colsPresent.remove("priority");
            colsPresent.add("'My Meetings' track");
            colsPresent.add("'#000000' colour");
            colsPresent.add("100 priority");
            qb.setTables(sqlTables);
            // The day where clause is reused against meetings a, which also has the eventDay
            // column that getDays joins on.
            String meetingsUnion = qb.buildUnionSubQuery("source_table", sqlSelectMeetings, colsPresent, 0, "TEXT", sqlWhere, sqlWhereArgs, null,
                    null);

            String[] unionQueries = new String[] { sessionsUnion, meetingsUnion };
            String unionQuery = qb.buildUnionQuery(unionQueries, sqlOrder, null);
            sqlWhereArgs = whichDay == null ? null : new String[] { whichDay, whichDay };// again for the union query
            c = db.rawQuery(unionQuery, sqlWhereArgs);
        }
		c.moveToFirst();

		return c;
	}
	
	/**
	 * type and role are pasted into the table name. For type sessions and role speakers, the query
	 * joins sessions_speakers a with speakers b on b.id = a.speakers. Any type other than sessions
	 * or subsessions leaves no where clause and returns everyone linked in that table; type must
	 * not be null.
	 */
	public Cursor getSpeakers(long id, String type, String role) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// Joins the name parts and skips a missing one: first 'Ann' with a NULL last name gives
		// 'Ann ', a NULL first name with 'Lee' gives 'Lee', and both NULL give ''.
		String fullNamesCol = "ifnull(firstNames || ' ', '') || ifnull(lastNames, '') fullNames";
		String[] sqlSelect = { "b.id _id", "b.id", "firstNames", "lastNames", fullNamesCol,  "companyName", "jobTitle", "mugShotUrl" };
		String sqlTables = type + "_"+ role +" a INNER JOIN speakers b ON (b.id = a."+ role +")";
		String sqlWhere = null;
		String sqlWhereArgs[] = new String[] { "" + id };
		String sqlOrder = "lastNames";
		if (type.equals("sessions"))
			sqlWhere = "sessions_id=?";
		else if (type.equals("subsessions"))
			sqlWhere = "subsessions_id=?";
		else
			sqlWhereArgs = null;
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder);
		c.moveToFirst();

		return c;
	}
	/**
	 * id -1 lists all speakers. favourite replaces that with favourites only, and a non-null
	 * filter overrides both with a match on the first or last name.
	 */
	public Cursor getSpeaker(long id, String filter, boolean favourite) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String fullNamesCol = "ifnull(firstNames || ' ', '') || ifnull(lastNames, '') fullNames";
		String[] sqlSelect = { "a.id _id", "a.id", fullNamesCol,  "lastNames", "companyName", "jobTitle", "fullDescription", "f.speaker is not null isFavourite", "shareUrl", "mugShotUrl" };
		String sqlTables = "speakers a LEFT OUTER JOIN favouritespeakers f ON (a.id = f.speaker)";
		String sqlWhere = "a.id=?";
		String sqlWhereArgs[] = new String[] { "" + id };
		String sqlOrder = "lastNames";
		if (id == -1) {
			sqlWhere = null;
			sqlWhereArgs = null;
		}
		
		if (favourite) {
			sqlWhere = "f.speaker is not null";
			sqlWhereArgs = null;
		}
		
		if (filter != null) {
			sqlWhere = "lastNames like ? OR firstNames like ?";
			sqlWhereArgs = new String[] { "%"+filter + "%", "%" + filter + "%" };
		}
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder);
		c.moveToFirst();

		return c;
	}

	/**
	 * sessionId, when set, overrides subSessionId. With both null, every subsession is returned,
	 * ordered by priority and then start time.
	 */
	public Cursor getSubSessions(Long sessionId, Long subSessionId) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// True when an agenda item points at the subsession.
		String favColumn = "(ifnull(fs.relatedSubSession, 0) > 0)";
        String[] sqlSelect = { "a.id _id", "a.id id", "a.name name", "a.briefDescription", "a.fullDescription", "a.session", "a.priority", "a.runningTime_to runningTime_to", "a.runningTime_from runningTime_from", "a.fullDescription fullDescription",
                favColumn + " isFavourite" 
		};
        String sqlTables = "subsessions a LEFT OUTER JOIN agendaitems fs ON (a.id = fs.relatedSubSession)";
		String sqlWhere = null;
		String sqlWhereArgs[] = null;
		String sqlOrder = "a.priority, a.runningTime_from";

		if (subSessionId != null) {
			sqlWhere = "a.id=?";
			sqlWhereArgs = new String[] { subSessionId +"" };
		}
		if (sessionId != null) {
    		sqlWhere = "a.session=?";
    		sqlWhereArgs = new String[] { sessionId+"" };
    	}
		
		qb.setDistinct(true);
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder);
		c.moveToFirst();

		return c;
	}

	/**
	 * Matches sessions where the speaker is linked through any of the four role join tables: key
	 * speaker, speaker, lead chair or co-chair. No order is applied.
	 */
	public Cursor getSessionsForKeySpeaker(long speakerId) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();//create new sqlitequerybuilder
		
		String favColumn = "(ifnull(f.relatedSession, 0) > 0)";
 		 String[] sqlSelect = {
 				"a.id _id" , "a.id id", "a.name name", "a.runningTime_from runningTime_from", "a.runningTime_to runningTime_to", "track",
 				"location", "colour", "a.fullDescription fullDescription", "leadChair", 
 				"shareUrl", favColumn +" isFavourite" 
 		};
 		String sqlTables = " sessions a LEFT OUTER JOIN speakers_keySpeakerAtSessions c ON (c.keySpeakerAtSessions = a.id)";
		sqlTables += " LEFT OUTER JOIN speakers_speakerAtSessions d ON (d.speakerAtSessions = a.id)";
		sqlTables += " LEFT OUTER JOIN speakers_leadChairAtSessions e ON (e.leadChairAtSessions = a.id)";
		sqlTables += " LEFT OUTER JOIN speakers_coChairAtSessions g ON (g.coChairAtSessions = a.id)";
 		sqlTables += " LEFT OUTER JOIN tracks b ON (a.track = b.name)";
 		sqlTables += " LEFT OUTER JOIN agendaitems f ON (a.id = f.relatedSession)";
 		// The id is bound four times, once per role table; DISTINCT drops a session repeated
 		// because several roles match.
 		String sqlWhere = "c.speakers_id=? OR d.speakers_id=? OR e.speakers_id=? OR g.speakers_id=?";
 		String sqlWhereArgs[] = new String[] { "" + speakerId, "" + speakerId, "" + speakerId, "" + speakerId };
 		
		qb.setDistinct(true);
		qb.setTables(sqlTables);
 		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, null); 
 		c.moveToFirst();

 		return c;
 	}

	/**
	 * Sessions linked to the exhibitor through exhibitors_sessions, with track colour and agenda
	 * flag, ordered by start time.
	 */
	public Cursor getSessionsForExhibitor(long exhibitorId) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();//create new sqlitequerybuilder
		
		String favColumn = "(ifnull(f.relatedSession, 0) > 0)";
 		 String[] sqlSelect = {
 				"a.id _id" , "a.id id", "a.name name", "a.runningTime_from runningTime_from", "a.runningTime_to runningTime_to", "track",
 				"location", "colour", "a.fullDescription fullDescription", "leadChair", 
 				"shareUrl", favColumn +" isFavourite" 
 		};
 		String sqlTables = " sessions a LEFT OUTER JOIN exhibitors_sessions c ON (c.sessions = a.id)";
 		sqlTables += " LEFT OUTER JOIN tracks b ON (a.track = b.name)";
 		sqlTables += " LEFT OUTER JOIN agendaitems f ON (a.id = f.relatedSession)";
 		String sqlWhere = "c.exhibitors_id=?";
 		String sqlWhereArgs[] = new String[] { "" + exhibitorId };
 		String sqlOrder = "a.runningTime_from";
 		
		qb.setDistinct(true);
		qb.setTables(sqlTables);
 		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder); 
 		c.moveToFirst();

 		return c;
 	}

	/**
	 * Returns the earliest start and latest end time of day as strings. TIME() drops the date, so
	 * the limits span all days together.
	 */
	public String[] getSessionCalendarLimits(boolean meetings) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String[] sqlSelect;
		String sqlTables;
		// With meetings, the times of sessions and meetings are taken together, so the result is
		// NULL only when neither table has rows.
		if (meetings) {
		    sqlSelect = new String[] {
		            "MIN(TIME(runningTime_from)) start",
		            "MAX(TIME(runningTime_to)) finish" };
		    sqlTables = "(SELECT runningTime_from, runningTime_to FROM sessions UNION ALL SELECT runningTime_from, runningTime_to FROM meetings)";
		} else {
		    sqlSelect = new String[] {
		            "MIN(TIME(runningTime_from)) start",
		            "MAX(TIME(runningTime_to)) finish" };
		    sqlTables = "sessions";
		}
		String sqlWhere = null;
		String sqlWhereArgs[] = null;
		String sqlOrder = null;

		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder);
		// An aggregate with no GROUP BY always yields one row, so moveToFirst succeeds even on
		// empty tables, where both values are NULL.
		c.moveToFirst();
		String start = c.getString(c.getColumnIndexOrThrow("start"));
		String end = c.getString(c.getColumnIndexOrThrow("finish"));
		c.close();
		
		return new String[] { start, end };
	}

	/**
	 * A single session by id, with its track colour and agenda flag.
	 */
	public Cursor getSession(long sessionId) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();//create new sqlitequerybuilder
		
		String favColumn = "(ifnull(f.relatedSession, 0) > 0)";
 		 String[] sqlSelect = {
 				"a.id id", "a.name name", "a.runningTime_from runningTime_from", "a.runningTime_to runningTime_to", "track",
 				"location", "colour", "a.fullDescription fullDescription", "leadChair", 
 				"shareUrl", favColumn +" isFavourite" 
 		};
 		String sqlTables = "sessions a LEFT OUTER JOIN tracks b ON (a.track = b.name)";
 		sqlTables += " LEFT OUTER JOIN agendaitems f ON (a.id = f.relatedSession)";
 		String sqlWhere = "a.id=?";
 		String sqlWhereArgs[] = new String[] { "" + sessionId };
 		
		qb.setDistinct(true);
		qb.setTables(sqlTables);
 		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, null); 
 		c.moveToFirst();

 		return c;
 	}


	/**
	 * Builds one of three query shapes. A non-null filter runs a plain grouped query over sessions
	 * only. A track or favourite request unions sessions with the visitor's meetings as a 'My
	 * Meetings' track. Otherwise sessions are unioned with scheduleitems, which bring a type
	 * column.
	 */
	public Cursor getSchedule(String whichDay, String whichTrack, String filter, boolean favourite) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		 // Sums the agenda references for the session and all its subsessions, so the row counts
		 // as a favourite when either has an agenda item; ifnull turns NULL sums into 0.
		 String favColumn = "(ifnull(sum(f.relatedSession), 0) + ifnull(sum(fs.relatedSubSession), 0) > 0)";
         String[] sqlSelect = { "a.id _id", "a.id id", "a.name name", "a.runningTime_from runningTime_from", "a.runningTime_to runningTime_to", "track", "location", "colour",
                favColumn + " isFavourite" };
		// Columns the current table provides; the others become NULL in the union sub queries
 		final Set<String> colsPresent = new HashSet<String>();
		colsPresent.add("a.id _id");
		colsPresent.add("a.id id");
		colsPresent.add("a.name name");
		colsPresent.add("a.runningTime_from runningTime_from");
		colsPresent.add("a.runningTime_to runningTime_to");
		colsPresent.add("track");
		colsPresent.add("location");
		colsPresent.add("colour");
 		colsPresent.add(favColumn +" isFavourite");
 		 String sqlTables = "sessions a LEFT OUTER JOIN tracks b ON (a.track = b.name)";
         sqlTables += " LEFT OUTER JOIN subsessions c ON (a.id = c.session)";
         sqlTables += " LEFT OUTER JOIN agendaitems f ON (a.id = f.relatedSession)";
         sqlTables += " LEFT OUTER JOIN agendaitems fs ON (c.id = fs.relatedSubSession)";
 		String sqlWhere = null;
		// Grouping by the session columns gives one row per session, even though the subsession
		// and agenda joins multiply rows.
		String sqlGroupby = "a.id, a.id, a.name, a.runningTime_from, a.runningTime_to, track, location, colour";
 		String sqlHaving = null;
 		String sqlOrder = "a.runningTime_from";
 		String sqlWhereArgs[] = null;
 		String unionQuery = null;
         String sessionsUnion;
         String meetingsUnion;
         String[] unionQueries;
 		// Day and track combine; otherwise only one of day, track or filter is used. A filter
 		// given with a day or track therefore does not narrow by name, though it still selects the
 		// plain query below.
 		if (whichDay != null && whichTrack != null) {
             sqlWhere = "a.eventDay=? AND track=?";
 			sqlWhereArgs = new String[] { whichDay, whichTrack };
 		} else if (whichDay != null) {
 			sqlWhere = "a.eventDay=?";
 			sqlWhereArgs = new String[] { whichDay};
 		} else if (whichTrack != null) {
 			sqlWhere = "track=?";
 			sqlWhereArgs = new String[] { whichTrack};
 		} else if (filter != null) {
 			sqlWhere = "a.name like ?";
 			sqlWhereArgs = new String[] { "%" + filter + "%"};
 		}
    	if (favourite) {
 			// HAVING keeps only sessions whose computed flag is 1.
 			sqlHaving = favColumn + " =1";
    	}
     	// setDistinct is never called here, so the unions below use UNION ALL and keep every row
     	// from both halves.
     	qb.setTables(sqlTables);
        
        // if there is a filter we don't want to include meetings
        if (filter != null) {
            Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, sqlGroupby, sqlHaving, sqlOrder);
            c.moveToFirst();
            return c;
 		}
 
        // Test if we want meetings included.
        if (whichTrack != null || favourite) {
            sessionsUnion = qb.buildUnionSubQuery("source_table", sqlSelect, colsPresent, 0, "TEXT", sqlWhere, sqlWhereArgs, sqlGroupby, sqlHaving);
            String meetingColourCol = "'#000000' colour";
            String meetingTrackCol = "'My Meetings' track";
            // Meetings are marked favourite with a constant 1, so they survive the favourite view,
            // and they get a fixed track name and colour.
            String[] sqlSelectMeetings = { "a.id _id", "a.id id", "a.name name", "a.runningTime_from runningTime_from", "a.runningTime_to runningTime_to", meetingTrackCol,
                    "location", meetingColourCol, "1 isFavourite" };
            sqlTables = "meetings a";
            colsPresent.remove("track");
            colsPresent.remove("colour");
            colsPresent.remove(favColumn + " isFavourite");
            colsPresent.add(meetingTrackCol);
            colsPresent.add(meetingColourCol);
            colsPresent.add("1 isFavourite");
            qb.setTables(sqlTables);
            meetingsUnion = qb.buildUnionSubQuery("source_table", sqlSelectMeetings, colsPresent, 0, "TEXT", sqlWhere, sqlWhereArgs, null, null);
            unionQueries = new String[] { sessionsUnion, meetingsUnion };
            unionQuery = qb.buildUnionQuery(unionQueries, sqlOrder, null);
            Log.i("AlleRio", unionQuery);
        } else {
            // type is not in colsPresent yet, so the sessions half gets NULL for it.
            String[] sqlSelect2 = { "a.id _id", "a.id id", "a.name name", "a.runningTime_from runningTime_from", "a.runningTime_to runningTime_to", "track",
                    "location", "colour", favColumn + " isFavourite", "type" };
 			String scheduleItemsUnion = qb.buildUnionSubQuery("source_table", sqlSelect2, colsPresent, 0, "TEXT", sqlWhere, sqlWhereArgs, sqlGroupby,
                    sqlHaving);
            String[] sqlSelect3 = { "a.id _id", "a.id id", "a.name name", "a.runningTime_from runningTime_from", "a.runningTime_to runningTime_to", "track", "location",
                    "colour", "isFavourite", "type" };
            // The scheduleitems half supplies its own type column and no track, colour or
            // isFavourite (the table has none), which the union fills with NULL.
            sqlTables = "scheduleitems a";
            colsPresent.remove("track");
            colsPresent.remove("colour");
            colsPresent.remove("isFavourite");
            colsPresent.add("type");
            qb.setTables(sqlTables);
            String scheduleItemsTable = qb.buildUnionSubQuery("source_table", sqlSelect3, colsPresent, 0, "TEXT", sqlWhere, sqlWhereArgs, null, null);
            unionQueries = new String[] { scheduleItemsUnion, scheduleItemsTable };
            unionQuery = qb.buildUnionQuery(unionQueries, sqlOrder, null);
        }

    	// execute the union query.
        // both parts of the union repeat the where clause, so its arguments are bound twice
        if (whichDay != null && whichTrack != null) {
 			// For day X and track Y the bound list is X, Y, X, Y, matching the two copies of
 			// 'a.eventDay=? AND track=?'.
 			sqlWhereArgs = new String[] { whichDay, whichTrack, whichDay, whichTrack };
 		} else if (whichTrack != null) {
 			sqlWhereArgs = new String[] { whichTrack, whichTrack };
 		} else if (whichDay != null) {
 			// When only the day is set there are two placeholders in total, one per union half;
 			// with neither day nor track the union has no where clause and nothing to bind.
 			sqlWhereArgs = new String[] { whichDay, whichDay };
 		} else {
 			sqlWhereArgs = null;
 		}
        Cursor c = db.rawQuery(unionQuery, sqlWhereArgs); 
 		c.moveToFirst();
        
 		return c;
	}
	
	/**
	 * An aggregate query, so it returns one row even when no version row matches the name, with
	 * timestamp_adjusted NULL in that case. A match adds one second to the latest timestamp.
	 */
	public Cursor getDataVersion(String entityName) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = { "_id", "name", "timestamp", "datetime(max(timestamp), '+1 seconds') timestamp_adjusted" };
		String sqlTables = "dataversions";
		String sqlWhere = "name=?";
		String sqlWhereArgs[] = new String[] { entityName };
		
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, null);
		c.moveToFirst();

		return c;
	}

	public Cursor getInboxMessages(Long visId) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = getMessageFields();
		String sqlTables = Message.ENTITY_NAME;
		String col = "toVisitor";
		String sqlWhere = col + "=?";
		String sqlWhereArgs[] = new String[] { "" + visId };
		String sqlOrder = "timestamp DESC";
		
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder);
		c.moveToFirst();

		return c;
	}

	public Cursor getSentMessages(Long visId) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = getMessageFields();
		String sqlTables = Message.ENTITY_NAME;
		String col = "fromVisitor";
		String sqlWhere = col + "=? AND type!=?";
		String sqlWhereArgs[] = new String[] { "" + visId, "4"};
		String sqlOrder = "timestamp DESC";
		
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder);
		c.moveToFirst();

		return c;
	}
	
	public Cursor getMessages(Long id, Integer type) {
		return getMessages(id, type, "timestamp");
	}

	/**
	 * orderCol is pasted into ORDER BY, so it must be a column name. id, when set, overrides type.
	 */
	public Cursor getMessages(Long id, Integer type, String orderCol) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = getMessageFields();
		String sqlTables = Message.ENTITY_NAME;
		String sqlWhere = null;
		String sqlWhereArgs[] = null;
		String sqlOrder = orderCol + " DESC";
		
		if (type != null) {
			sqlWhere = "type=?";
			sqlWhereArgs = new String[] { ""+ type };
		}
		
		if (id != null) {
			sqlWhere = "id=?";
			sqlWhereArgs = new String[] { "" + id };
		}
		
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder);
		c.moveToFirst();

		return c;
	}

	/**
	 * Shared column list for every message reader; id is aliased to _id for adapters.
	 */
	private String[] getMessageFields() {
		return new String[] {
				"id _id", "id", "author", "subject",
				"body", "timestamp", "link", "type", "meetingTime", 
				"meetingRequestStatus", "fromVisitor", "createdDate", "recipient", "meetingLocation", "noChildren",
		};
	}

	/**
	 * getMessages orders by createdDate descending, so the first row is the newest. Returns null
	 * when there are no messages, otherwise that value reformatted by ScheduleUtils.doFormat with
	 * jsonFormat.
	 */
	public String getLatestMessageTimestamp() {
		String fieldName = "createdDate";
		
		Cursor messageCursor = getMessages(null, null, fieldName);
		String timestamp = null;
		if (messageCursor.getCount() > 0)
			timestamp = ScheduleUtils.doFormat(ScheduleUtils.jsonFormat, messageCursor.getString(messageCursor.getColumnIndexOrThrow(fieldName)));
		
		messageCursor.close();
		return timestamp;
	}

	/**
	 * featured overrides group, which overrides id. GROUP BY a.id gives one row per article even
	 * when it belongs to several groups, with d.articleGroups taken from one of them.
	 */
	public Cursor getArticles(Long id, String group, boolean featured) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = { "a.id _id", "a.id", "author", "a.name",
				"html", "brief", "shareUrl",  "a.modifiedDate",  "a.timestamp", "a.author", 
				"a.thumbImageUrl thumbImage", "a.mainImageUrl mainImage", "d.articleGroups"
		};
        String sqlTables = Article.ENTITY_NAME + " a LEFT OUTER JOIN articles_articlegroups d ON (a.id = d.articles_id)";
		String sqlWhere = null;
		String sqlWhereArgs[] = null;
		String sqlOrder = "a.timestamp DESC";
		
		if (id != null) {
			sqlWhere = "a.id=?";
			sqlWhereArgs = new String[] { "" + id };
		}
		
		if (group != null) {
			sqlWhere = "d.articleGroups=?";
			sqlWhereArgs = new String[] { group };
		}
		
		if (featured) {
			sqlWhere = "featured=1";
			sqlWhereArgs = null;
		}
		
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, "a.id", null, sqlOrder);
		c.moveToFirst();

		return c;
	}
	
	public Cursor getInfoPage(long id) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = { "id _id", "id", "name", "html", "type", "url" };
		String sqlTables =  InfoPage.ENTITY_NAME;
		String sqlWhere = "id=?";
		String sqlWhereArgs[] = new String[] { "" + id };
		
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, null);
		c.moveToFirst();

		return c;
	}
	
	/**
	 * visId is compared with the meeting id column. The visitorNames join returns one row per
	 * name, so a meeting with three names appears three times.
	 */
	public Cursor getMeetings(Long visId) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = { "id _id", "id", "name", "fullDescription", "location", "runningTime_from", "visitorNames", "isDeletable" };
		String sqlTables =  Meeting.ENTITY_NAME + " a LEFT OUTER JOIN meetings_visitorNames b ON (a.id = b.meetings_id)";
		String sqlWhere = null;
		String sqlWhereArgs[] = null;
		
		if (visId != null) {
			sqlWhere = "id=?";
			sqlWhereArgs = new String[] { "" + visId };
		}
		
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, null);
		c.moveToFirst();

		return c;
	}

	/**
	 * images limits the list to maps that have an image URL.
	 */
	public Cursor getMaps(boolean images) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = { "id _id", "id", "name", "imageUrl", "cameraX", "cameraY", "cameraZ", "cameraMinZ", "rotationOffset" };
		String sqlTables =  Map.ENTITY_NAME;
		String sqlWhere = null;
		String sqlWhereArgs[] = null;
		
		if (images) {
			sqlWhere = "imageUrl NOT NULL";
		}
		
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, null);
		c.moveToFirst();

		return c;
	}

	/**
	 * Every location with map vectors, with one row per linked exhibitor. _id is that exhibitor's
	 * id, or NULL when none is linked, and isFavourite marks favourited exhibitors.
	 */
	public Cursor getMapLocations() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = { "a.id _id", "mapPosition_colour", "mapPosition_vectors", "mapPosition_label", "c.name name",
				"f.exhibitor IS NOT NULL isFavourite"

		};
		String sqlTables = "locations c LEFT OUTER JOIN exhibitors_locations b ON (b.locations = c.name)";
		sqlTables += " LEFT OUTER JOIN exhibitors a ON (a.id = b.exhibitors_id)";
		sqlTables += " LEFT OUTER JOIN favouriteexhibitors f ON (a.id = f.exhibitor)";
		String sqlWhere = "mapPosition_vectors not null";
		String sqlWhereArgs[] = null;
		
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, null);
		c.moveToFirst();

		return c;
	}
	
	public Cursor getTags() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] sqlSelect = { "0 _id", "name" };
		String sqlTables = Tag.ENTITY_NAME;
		String sqlWhere = null;
		String sqlWhereArgs[] = null;
		String sqlOrder = "name";
		
		qb.setTables(sqlTables);
		Cursor c = qb.query(db, sqlSelect, sqlWhere, sqlWhereArgs, null, null, sqlOrder);
		c.moveToFirst();

		return c;
	}

	/**
	 * Opens the database writable and delegates; the result of applyFav is dropped, so an unknown
	 * type changes nothing and reports nothing.
	 */
	public void favorite(String type, long id, boolean fav) {
		SQLiteDatabase db = getWritableDatabase();
		applyFav(type, id, fav, db);
	}

	/**
	 * Reads every stored favourite id of the given kind and sends each one to Network.favourite on
	 * the calling thread; an unknown type returns at once.
	 */
	public void sendLocalFavourites(String type) {
        Network net = new Network(mContext);
		String tableName;
		String colName;
		if (type.equals(Exhibitor.ENTITY_NAME)) {
			tableName = FavouriteExhibitor.ENTITY_NAME;
			colName = "exhibitor";
		} else if (type.equals(Speaker.ENTITY_NAME)) {
			tableName = FavouriteSpeaker.ENTITY_NAME;
			colName = "speaker";
		} else if (type.equals(Session.ENTITY_NAME)) {
			tableName = AgendaItem.ENTITY_NAME;
			colName = "relatedSession";
		} else if (type.equals(Subsession.ENTITY_NAME)) {
			tableName = AgendaItem.ENTITY_NAME;
			colName = "relatedSubSession";
		} else {
			return; 
		}

		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] columns = { colName };

		qb.setTables(tableName);
		Cursor c = qb.query(db, columns, colName + " not null", null, null, null, null);
		c.moveToFirst();
	
		for (boolean hasData = c.moveToFirst(); hasData; hasData = c.moveToNext()) {
			long id = c.getLong(c.getColumnIndexOrThrow(colName));
			net.favourite(type, id, true, true);
		}
		c.close();
	}

	/**
	 * Maps type to its favourites table and column; sessions and subsessions share the agenda
	 * table but use different columns. Inserts when fav is set and no row exists, deletes every
	 * matching row when fav is clear and one exists, and otherwise leaves the table as it is.
	 * Returns false only for unknown types.
	 */
	private boolean applyFav(String type, long id, boolean fav, SQLiteDatabase db) {
		String tableName, colName;
		if (type.equals(Exhibitor.ENTITY_NAME)) {
			tableName = FavouriteExhibitor.ENTITY_NAME;
			colName = "exhibitor";
		} else if (type.equals(Speaker.ENTITY_NAME)) {
			tableName = FavouriteSpeaker.ENTITY_NAME;
			colName = "speaker";
		} else if (type.equals(Session.ENTITY_NAME)) {
			tableName = AgendaItem.ENTITY_NAME;
			colName = "relatedSession";
		} else if (type.equals(Subsession.ENTITY_NAME)) {
			tableName = AgendaItem.ENTITY_NAME;
			colName = "relatedSubSession";
		} else {
			return false; 
		}
		
		String[] columns = { "id" };
		String selection = colName + "=?";
		String[] selArgs = { ""+ id };
		
		// Only the row count is used; checking for existing rows first means a repeated favourite
		// never adds a duplicate.
		Cursor c = db.query(tableName, columns, selection, selArgs, null, null, null);
		
		if (c.getCount() > 0) {
			if (fav != true) {
				db.delete(tableName, colName + "=?", selArgs);
				Log.i("AlleRio", type+" - fav deleted");
			}

		} else {
			if (fav == true) {
				ContentValues cv = new ContentValues();
				cv.put(colName, Long.valueOf(id));
				db.insert(tableName, null, cv);
				Log.i("AlleRio", type+" - fav inserted");
			}
		}
		c.close();

		// If we're logged in, handle this favourite update online.
		// Don't wait for this to return.
		if (Login.isVisitorAuthenticated(mContext)) {
			// The task runs even when the local table did not change, so the network call is made
			// for every request while logged in.
			FavouriteTask task = new FavouriteTask(mContext, fav, type);
			task.execute(id);
		}
		
		return true;
	}

	/**
	 * Gets the latest modified date, plus one second, of the specified table
	 */
	public String getLastUpdateValue(String table) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();//create new sqlitequerybuilder
		
 		 String[] sqlSelect = {"datetime(max(modifiedDate), '+1 seconds') lastUpdate"
 		 };
 		 String sqlTables = table;
 		 qb.setTables(sqlTables);
 		 Cursor c = qb.query(db, sqlSelect, null, null, null, null, null); 
 		 c.moveToFirst();
 		 String lastUpdate = null;
 		 // max() always yields one row, so lastUpdate is NULL for an empty table. When the latest
 		 // value ends 10:15:30, the result ends 10:15:31.
 		 if (c.getCount() == 1) {
 			 lastUpdate = c.getString(0);
 		 }
 		 c.close();
 		 return lastUpdate;
	}
	
	/**
	 * Run Time Reporting
	 */
	private void printRunTime(long startTime) {
		Log.d("AlleRio", "^ DB: Time elapsed:"+ AlleRioDatabase.getHumanTime( System.currentTimeMillis() - startTime ));
	}
	/**
	 * toSeconds truncates: 2500 gives '2 sec (2500 millis)'.
	 */
	protected static String getHumanTime(long milliseconds) {
		return String.format("%d sec (%d millis)",
				TimeUnit.MILLISECONDS.toSeconds(milliseconds),
				milliseconds
				);
	}
    /**
     * Reads whichCol from every row, starting at the first, into a list. NULL values are added as
     * null, and the cursor is left open for the caller to close.
     */
    public static ArrayList<String> CursorToList(Cursor c, String whichCol) {
        ArrayList<String> aStr = new ArrayList<String>();
        for (boolean hasData = c.moveToFirst(); hasData; hasData = c.moveToNext()) {
            String val = c.getString(c.getColumnIndex(whichCol));
            aStr.add(val);
        }
        return aStr;
    }

    /**
     * Inner class. Each instance sends one favourite action for one entity type, for every id
     * given to execute, on a background thread.
     */
    public class FavouriteTask extends AsyncTask<Long, Void, Boolean> {
		private Context context;
		private boolean action;
		private String entity;
		public FavouriteTask(Context context, boolean action, String entity) {
			this.context = context;
			this.action = action;
			this.entity = entity;
		}
		@Override
		protected Boolean doInBackground(Long... params) {
			Network net = new Network(this.context);
			for (int i=0;i<params.length; i++) {
				long id = params[i];
				// The fourth argument is false here, whereas sendLocalFavourites passes true.
				net.favourite(this.entity, id, this.action, false);
			}
			// Always reports success, because the results of the network calls are not checked.
			return true;
		}
	}
}
