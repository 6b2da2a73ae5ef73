/*
 * Stores saved links in an SQLite database through Android's SQLiteOpenHelper. The links table
 * holds the URL, an options string, title, category, sort number, last update time and last page.
 * The urls table records the MIME type and charset of fetched URLs, keyed by the owning link's row
 * id. open must run before any query; many of the update methods check isOpen first and return
 * false when the database is closed. formatRow and parseRecord turn a links row into a
 * "||"-separated text line and back again, and listLinksAsText emits one such line per row.
 */
package offline.cache;

import app.download.DownloadSettings2;

import offline.net.StringUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.bridelin.offline.common.SiteItem;

import java.util.StringTokenizer;
import java.util.TreeMap;

public class LinkDatabase
{
    /**
     * Passed to the helper each time open runs.
     */
    private final Context context;
    /**
     * Created by open and closed by close.
     */
    private DatabaseHelper helper;

    /**
     * Null until open runs and again after close; isOpen tests it.
     */
    private SQLiteDatabase database;

    public LinkDatabase(Context context)
    {
        this.context = context;
    }

    /**
     * When the tokenizer is exhausted, the key is left out of the map rather than set to null.
     */
    private static void putNextToken(TreeMap map, String key, StringTokenizer tokenizer)
    {
        if (tokenizer.hasMoreElements())
        {
            String value = nullIfLiteralNull(tokenizer.nextToken());
            map.put(key, value);
        }
    }

    private static String nullIfLiteralNull(String value)
    {
        // formatRow writes null or empty columns as the text "null", so this turns them back into
        // null.
        if (value != null && value.equals("null"))
        {
            return null;
        }
        return value;
    }

    public static String formatRow(Cursor c)
    {
        String link, rowId;
        rowId = c.getString(c.getColumnIndexOrThrow(KEY_ROWID));

        link = replacePipes(c.getString(c.getColumnIndexOrThrow(KEY_LINK)));
        return (link + "||" + emptyToNull(c.getString(c.getColumnIndexOrThrow(KEY_OPTIONS)))
                + "||"
                + emptyToNull(replacePipes(c.getString(c.getColumnIndexOrThrow(KEY_TITLE)))) + "||" +
                emptyToNull(replacePipes(c.getString(c.getColumnIndexOrThrow(KEY_CATEGORY)))) + "||"
                + emptyToNull(c.getString(c.getColumnIndexOrThrow(KEY_SORT))) + "||" + rowId).replace("\n", " ");
    }

    public static SiteItem readLink(Cursor c)
    {
        // The options text is handed to DownloadSettings2 as stored.
        long id = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
        String url = c.getString(c.getColumnIndexOrThrow(KEY_LINK));
        DownloadSettings2 settings =
                new DownloadSettings2(c.getString(c.getColumnIndexOrThrow(KEY_OPTIONS)));
        return new SiteItem(id, url, settings);
    }

    private static String emptyToNull(String value)
    {
        if (value != null && value.length() == 0)
        {
            return null;
        }
        return value;
    }

    public static TreeMap parseRecord(String formattedRow)
    {
        TreeMap map = new TreeMap();
        StringTokenizer tokenizer = new StringTokenizer(formattedRow, "||");
        putNextToken(map, KEY_LINK, tokenizer);
        putNextToken(map, KEY_OPTIONS, tokenizer);
        putNextToken(map, KEY_TITLE, tokenizer);
        putNextToken(map, KEY_CATEGORY, tokenizer);
        putNextToken(map, KEY_SORT, tokenizer);
        putNextToken(map, KEY_ROWID, tokenizer);
        return map;
    }

    private static String replacePipes(String s)
    {
        if (s != null)
        {
            s = s.replace("|", "-");
        }
        return s;
    }

    // ---------------------------------------------------------------------
    // LINKS

    public boolean updateLink(int id, String link)
    {
        if (!isOpen())
        {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_LINK, link);
        // True only when a row with this id was changed.
        int result = database.update(DATABASE_TABLE,
                values, KEY_ROWID + "="
                        + id, null);
        return (result > 0);
    }

    public boolean setTitleIfEmpty(int id, String pageTitle)
    {
        if (!isOpen())
        {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_TITLE, pageTitle);
        // The added condition leaves a title that is already set untouched; false then means a
        // title was already there or no row matched.
        int result =
                database.update(DATABASE_TABLE, values, KEY_ROWID + "=" + id + " AND (" + KEY_TITLE + " IS NULL OR "
                        + KEY_TITLE
                        + "='')", null);
        return (result > 0);
    }

    public synchronized boolean saveUrlMeta(long rowId, String url, String mimeType, String charset)
    {
        // Matches the urls row by its owning link id and URL text.
        String base = KEY_URL_ROWID + "=" + rowId+" AND "+KEY_URL+"='" + StringUtils.decodeEntities(url)+"'";
        if (!isOpen())
        {
            return false;
        }
        // queryUrl gives null when no row matches, so a non-null cursor means the row exists. It
        // is closed at once because only its presence matters. Synchronization keeps this
        // check-then-write from interleaving with other synchronized methods on this instance.
        Cursor cursor = queryUrl(rowId, url);
        ContentValues values = new ContentValues();
        values.put(KEY_MIME, mimeType);
        values.put(KEY_ENCODING, charset);
        boolean result;
        if (cursor != null)
        {
            cursor.close();
            result = database.update(URLS_TABLE, values, base, null) > 0;
        }
        else
        {
            // new
            values.put(KEY_URL_ROWID, rowId);
            values.put(KEY_URL, url);
            // SQLiteDatabase.insert returns -1 on failure, so any row id of 0 or more counts as
            // success.
            result = database.insert(URLS_TABLE, null, values) >= 0;
        }
		return result;
	}

	public void close()
	{
		helper.close();
		if (database != null && database.isOpen())
		{
			database.close();
		}
		// Clearing the reference makes isOpen false until open runs again.
		database = null;
	}

    public long addLink(String link, String options, String title, String category)
    {
        int max = 0;
        try
        {
            // Any failure reading the maximum is logged and leaves max at 0.
            Cursor cursor = database.rawQuery("SELECT MAX(" + KEY_SORT + ") FROM " + DATABASE_TABLE, null);
            if (cursor.moveToFirst())
            {
                max = cursor.getInt(0);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            Log.d("OffLine", "createLinksort number: " + e);
        }
        // A new link sorts 100 past the current maximum: with a maximum of 300 it gets 400, so it
        // lists last. The result is the new row id or -1.
        int sort = 100 + max;
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LINK, link);
        initialValues.put(KEY_OPTIONS, options);
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_CATEGORY, category);
        initialValues.put(KEY_SORT, sort);
        return database.insert(DATABASE_TABLE, null, initialValues);
    }

    public long insertLink(int id, String url, String options, String title, String category, int sort)
    {
        // Unlike addLink, the caller supplies the row id and sort number. An id already in use
        // makes insert fail and return -1.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROWID, id);
        initialValues.put(KEY_LINK, url);
        initialValues.put(KEY_OPTIONS, options);
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_CATEGORY, category);
        initialValues.put(KEY_SORT, sort);
        return database.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deleteLink(long rowId)
    {
        // Only the links row is removed; its urls rows are removed by deleteUrls.
        return database.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public String listLinksAsText(String categoryFilter)
    {
        String[] columns = new String[]
                {KEY_ROWID, KEY_LINK, KEY_OPTIONS, KEY_LAST_UPDATE, KEY_TITLE, KEY_CATEGORY, KEY_SORT};
        // The argument is passed in the orderBy position of query, so it sets the row order; null
        // leaves the order to SQLite.
        Cursor c = database.query(DATABASE_TABLE, columns, null, null, null, null, categoryFilter);
        StringBuffer result = new StringBuffer();
        while (c.moveToNext())
        {
            result.append(formatRow(c) + "\n");
        }
        c.close();
        return result.toString();
    }

    public Cursor queryLinks(String filteringCategory, String searching)
    {
        String where = null;
        // A blank category or "all" applies no category filter. "-" selects rows with no category,
        // and any other value must equal the category column.
        if (!StringUtils.isBlank(filteringCategory) && !filteringCategory.equalsIgnoreCase(("all")))
        {
            if (filteringCategory.equalsIgnoreCase("-"))
            {
                where = KEY_CATEGORY + " IS NULL";
            }
            else
            {
                where = KEY_CATEGORY + "='" + StringUtils.decodeEntities(filteringCategory) + "'";
            }
        }
        // Search text is matched with LIKE against title or link and joined to any category filter
        // with AND. For category "News" and search "rain", the clause is category='News' AND
        // (title LIKE '%rain%' OR link LIKE '%rain%'). Rows are ordered by sort number.
        if (!StringUtils.isBlank(searching))
        {
            String start = (where == null ? "" : where + " AND ");
            String escapedKeyword = StringUtils.decodeEntities(searching);
            where = start + "(" + KEY_TITLE + " LIKE " + "'%" + escapedKeyword + "%' OR " + KEY_LINK + " LIKE " + "'%" + escapedKeyword + "%')";
        }
        return database.query(DATABASE_TABLE, new String[]
                        {KEY_ROWID, KEY_LINK, KEY_OPTIONS, KEY_LAST_UPDATE, KEY_TITLE, KEY_CATEGORY, KEY_SORT}, where, null, null, null,
                KEY_SORT);
    }

	public Cursor queryLinkById(long rowId)
	{
		// This is the only query here that also returns lastpage. The cursor is moved to its first
		// row, and the caller must close it.
		Cursor c = database.query(true, DATABASE_TABLE, new String[]
				{KEY_ROWID, KEY_LINK, KEY_OPTIONS, KEY_LAST_UPDATE, KEY_TITLE, KEY_CATEGORY, KEY_SORT, KEY_LASTPAGE}, KEY_ROWID + "=" + rowId, null, null,
				null, null, null);
		if (c != null)
		{
			c.moveToFirst();
		}
		return c;
	}

    public Cursor queryUrl(long rowId, String url)
    {
        // The URL is compared after StringUtils.decodeEntities.
        String where = KEY_URL_ROWID + "=" + rowId+" AND "+KEY_URL+"='" + StringUtils.decodeEntities(url)+"'";
        Cursor cursor = database.query(true, URLS_TABLE, new String[]
                        {KEY_ENCODING, KEY_MIME}, where, null, null,
                null, null, null);
        // A found row comes back positioned on its first match, for the caller to read and close.
        if (cursor != null && !cursor.moveToFirst())
        {
            //not found
            return null;
        }
        return cursor;
    }


	public String getLinkUrl(long rowId)
	{
		Cursor c = queryLinkById(rowId);
		// Reads the first row's link and closes the cursor before returning.
		String link = c.getString(c.getColumnIndexOrThrow(KEY_LINK));
		c.close();
		return link;
	}

	public int findLinkId(String url)
	{
		// Exact match on the link column. The first matching row id is returned, or -1 when none
		// matches.
		String q = "link='" + StringUtils.decodeEntities(url) + "'";
		Log.d("OffLine", "QUERY: " + q);
		Cursor favCursor = database.query(true, DATABASE_TABLE, new String[]
				{KEY_ROWID, KEY_LINK, KEY_OPTIONS, KEY_LAST_UPDATE, KEY_TITLE, KEY_CATEGORY}, q, null, null, null, null, null);
		if (favCursor != null && favCursor.moveToFirst())
		{
			int rowId = favCursor.getInt(favCursor.getColumnIndexOrThrow(KEY_ROWID));
			favCursor.close();
			return rowId;
		}
		if (favCursor != null)
		{
			favCursor.close();
		}
		return -1;
	}

	public String getLinkTitle(long rowId)
	{
		Cursor c = queryLinkById(rowId);
		// Reads the first row's title and closes the cursor before returning.
		String title = c.getString(c.getColumnIndexOrThrow(KEY_TITLE));
		c.close();
		return title;
	}

	public boolean isOpen()
	{
		return ((database != null) && database.isOpen());
	}

    /**
     * onCreate builds both tables at the current version. onUpgrade runs, in order, each step
     * newer than the old version, so a version 3 database gets all four steps.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
		public void onCreate(SQLiteDatabase db)
        {
            // New installs get every column from the create statement, so none of the upgrade
            // steps apply to them.
            db.execSQL(DATABASE_CREATE);
			db.execSQL(URLS_CREATE);

        }

        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.d("OffLine", "Upgrading database from version " + oldVersion + " to "

                    + newVersion);
            if (oldVersion < 4)
            {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_CATEGORY + " text");
            }
            if (oldVersion < 5)
            {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_SORT + " integer");
                // Existing rows get spaced sort numbers, such as row 3 becoming 300, matching the
                // steps of 100 that addLink and setupLinks use.
                db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_SORT + " = ROWID * 100");
            }
            if (oldVersion < 6)
            {
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_LASTPAGE + " text");

            }
            if (oldVersion < 7)
            {

                // The urls table only exists from version 7, so older databases create it here.
                db.execSQL(URLS_CREATE);
            }
        }
    }

    private static final String KEY_LINK = "link";


    private static final String KEY_ROWID = "_id";

    private static final String KEY_OPTIONS = "options";

    private static final String KEY_LAST_UPDATE = "lastUpdate";

    /**
     * Package-visible, unlike the other column names.
     */
    static final String KEY_TITLE = "title";

    private static final String KEY_CATEGORY = "category";

    private static final String KEY_SORT = "sortnumber";

    private static final String KEY_LASTPAGE = "lastpage";

    private static final String KEY_URL = "url";

    private static final String KEY_MIME = "mime";

    /**
     * Column holding the charset saved by saveUrlMeta.
     */
    private static final String KEY_ENCODING = "url_charset";
    /**
     * In the urls table, holds the _id of the links row that the URL belongs to.
     */
    private static final String KEY_URL_ROWID = "rowId";

    private static final String TAG = "OffLine";

    private static final String DATABASE_NAME = "data";

    private static final String DATABASE_TABLE = "links";
    private static final String URLS_TABLE = "urls";

    /**
     * Raising this runs onUpgrade on existing databases, so each new step needs its own oldVersion
     * check.
     */
    private static final int DATABASE_VERSION = 7;

    private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE
            + " (" + KEY_ROWID + " integer primary key autoincrement, "

            + KEY_LINK + " text not null, " + KEY_OPTIONS + " text, " + KEY_LAST_UPDATE + " integer, " + KEY_TITLE + " text," + KEY_CATEGORY + " text, " + KEY_SORT + " integer, " + KEY_LASTPAGE + " text)";

    /**
     * Each urls row must carry an owning link id and a URL; MIME type and charset may be null.
     */
    private static final String URLS_CREATE = "create table " + URLS_TABLE
            + " (" + KEY_ROWID + " integer primary key autoincrement, "

            + KEY_URL_ROWID + " integer not null, " + KEY_URL + " text not null, " + KEY_MIME + " text, " + KEY_ENCODING + " text);";

    public synchronized boolean deleteUrls(long parentId)
    {
        // Targets every urls row of one link; false when none existed or the database is closed.
        String where = KEY_URL_ROWID + "=" + parentId;
        if (!isOpen())
        {
            return false;
        }
        int deleted = database.delete(URLS_TABLE, where, null);
        Log.d("OffLine", "URLS - Deleted: " + deleted);
        return (deleted > 0);
    }

    public synchronized boolean resetLastUpdate(long rowId)
    {
        if (!isOpen())
        {
            return false;
        }
        String where = KEY_ROWID + "=" + rowId;
        ContentValues values = new ContentValues();
        // Sets the last update time to 0, while touchLastUpdate stores the current time in
        // milliseconds.
        values.put(KEY_LAST_UPDATE, 0);
        int result = database.update(DATABASE_TABLE, values, where, null);
        return (result > 0);
    }

    public void setupLinks(String link1, String link2, String opt1, String title1, String title2, String category)
    {

        try
        {
            // Rows are read in sort order, so the first and second rows are the two lowest sort
            // numbers.
            Cursor c = database.query(DATABASE_TABLE, new String[]
                            {KEY_ROWID, KEY_LINK, KEY_OPTIONS, KEY_LAST_UPDATE, KEY_TITLE, KEY_CATEGORY, KEY_SORT}, null, null, null, null,
                    KEY_SORT);
            // An existing first row is rewritten in place. On an empty table, a row is inserted
            // with sort 100.
            if (c.moveToFirst())
            {
                int rowId = c.getInt(0);
                Log.d("OffLine", "update first link");
                updateLinkFields(rowId, link1, opt1, title1, category);
            }
            else
            {
                Log.d("OffLine", "First time. Setup link");
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_LINK, link1);
                initialValues.put(KEY_OPTIONS, opt1);
                initialValues.put(KEY_TITLE, title1);
                initialValues.put(KEY_CATEGORY, category);
                initialValues.put(KEY_SORT, 100);
                database.insert(DATABASE_TABLE, null, initialValues);
            }
            if (link2 != null)
            {
                // After moveToFirst the cursor sits on row one, so moveToNext reaches row two. On
                // an empty table it returns false, and a second row is inserted with sort 200.
                // Both links get opt1 as options.
                if (c.moveToNext())
                {
                    int rowId = c.getInt(0);
                    Log.d("OffLine", "update second link");
                    updateLinkFields(rowId, link2, opt1, title2, category);

                }
                else
                {
                    Log.d("OffLine", "First time. Setup link2");
                    ContentValues initialValues = new ContentValues();
                    initialValues.put(KEY_LINK, link2);
                    initialValues.put(KEY_OPTIONS, opt1);
                    initialValues.put(KEY_TITLE, title2);
                    initialValues.put(KEY_CATEGORY, category);
                    initialValues.put(KEY_SORT, 200);
                    database.insert(DATABASE_TABLE, null, initialValues);
                }

            }
            c.close();
        }
        catch (Exception e)
        {
            // Any failure here is logged and dropped; setupLinks reports nothing to its caller.
            Log.d("OffLine", "createLinksort number: " + e);
        }


    }

    public synchronized boolean updateLastPage(long rowId, String link)
    {
        if (!isOpen())
        {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_LASTPAGE, link);
        try
        {
            // Errors of any kind, not only exceptions, are logged and give false.
            return database.update(DATABASE_TABLE,
                    values, KEY_ROWID + "="
                            + rowId, null) > 0;
        }
        catch (Throwable e)
        {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    public LinkDatabase open()
    {
        helper = new DatabaseHelper(context);
        // getWritableDatabase runs onCreate or onUpgrade as needed. Each call builds a new helper,
        // and returning this lets callers chain a query after open.
        database = helper.getWritableDatabase();
        return this;
    }

    public synchronized boolean touchLastUpdate(long rowId)
    {
        if (!isOpen())
        {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_LAST_UPDATE, System.currentTimeMillis());
        int result = database.update(DATABASE_TABLE,
                values, KEY_ROWID + "="
                        + rowId, null);
        return (result > 0);
    }

    public synchronized boolean updateLinkFields(long rowId, String link, String options, String newtitle, String newcategory)
    {
        if (!isOpen())
        {
            return false;
        }
        ContentValues values = new ContentValues();
        // Only link, options, title and category change; sort number, last update and last page
        // stay as they were.
        values.put(KEY_LINK, link);
        values.put(KEY_OPTIONS, options);
        values.put(KEY_TITLE, newtitle);
        values.put(KEY_CATEGORY, newcategory);
        int result = database.update(DATABASE_TABLE,
                values, KEY_ROWID + "="
                        + rowId, null);
        return (result > 0);
    }

}
