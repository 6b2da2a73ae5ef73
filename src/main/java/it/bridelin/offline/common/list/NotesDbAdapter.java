package it.bridelin.offline.common.list;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.bridelin.offline.common.LinkOptions;
import it.bridelin.offline.common.SiteLink;
import it.bridelin.offline.common.util.Formatta;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Database access helper for the saved links and their downloaded urls.
 * Queries return a Cursor instead of a collection of objects.
 */
public class NotesDbAdapter {

	public static final String KEY_LINK = "link";

	/**
	 * Android's CursorAdapter needs the id column to be named "_id".
	 */
	public static final String KEY_ROWID = "_id";

	public static final String KEY_OPTIONS = "options";

	public static final String KEY_LAST_UPDATE = "lastUpdate";

	public static final String KEY_TITLE = "title";

	public static final String KEY_REQUESTCODE = "requestcode";

	public static final String KEY_CATEGORY = "category";

	public static final String KEY_SORTNUMBER = "sortnumber";
	
	public static final String KEY_LASTPAGE = "lastpage";

	public static final String KEY_URLS_ROWID = "rowId";

	public static final String KEY_URLS_URL = "url";

	public static final String KEY_URLS_CHARSET = "url_charset";
	/**
	 * These indexes follow the column order of the projection in fetchUrl: charset first, mime
	 * second.
	 */
	public static final int KEY_URLS_CHARSET_INDEX = 0;
	
	public static final String KEY_URLS_MIME = "mime";
	public static final int KEY_URLS_MIME_INDEX = 1;

	private static final String TAG = "OffLine";

	/**
	 * Database creation sql statement
	 */
	private static final String DATABASE_CREATE = "create table links (_id integer primary key autoincrement, "
			+ "link text not null, options text, lastUpdate integer, title text,category text, sortnumber integer,"
			+ " lastpage text)";

	private static final String DATABASE_NAME = "data";

	private static final String DATABASE_TABLE = "links";

	private static final String DATABASE_TABLE_URLS = "urls";

	private static final String DATABASE_CREATE2 = "create table urls (_id integer primary key autoincrement, "
			+ "rowId integer not null, url text not null, mime text, url_charset text);";

	private static final String UPDATE_V4 = "ALTER TABLE links ADD COLUMN category text";

	private static final String UPDATE_V5_A = "ALTER TABLE links ADD COLUMN sortnumber integer";
	/**
	 * Gives existing rows the same 100-step spacing that createLink uses. For example, rows 1, 2
	 * and 3 get 100, 200 and 300.
	 */
	private static final String UPDATE_V5_B = "UPDATE links SET sortnumber = ROWID * 100";
	
	private static final String UPDATE_V6 = "ALTER TABLE links ADD COLUMN lastpage text";
	
	/**
	 * Same statement as DATABASE_CREATE2. New installs get the table from onCreate and older
	 * databases from this step, so keep the two in step.
	 */
	private static final String UPDATE_V7 = "create table urls (_id integer primary key autoincrement, "
		+ "rowId integer not null, url text not null, mime text, url_charset text);";
 
	
	
	/**
	 * Raising this needs a matching guarded step in onUpgrade and the new columns in the create
	 * statements.
	 */
	private static final int DATABASE_VERSION = 7;

	
	private final Context mCtx;

	private static DatabaseHelper sharedDbHelper;
	
	private SQLiteDatabase mDb;

	private static final Object DB_LOCK = new Object();
	
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	public NotesDbAdapter(Context ctx) {
		// The helper is static and keeps the context it is built with, so the application context
		// is stored rather than an activity.
		this.mCtx = ctx.getApplicationContext();
	}


	private static void addToken(TreeMap<String, String> hm, final String key, StringTokenizer tok){
		// A line with fewer fields leaves the trailing keys absent from the map instead of mapping
		// them to null.
		if (tok.hasMoreElements()) hm.put(key, convertNull(tok.nextToken()));
	}

	private static String convertNull(String str){
		// Reverses exportLink, which writes null or empty fields as the text "null". The tokenizer
		// skips empty tokens, so an empty field would otherwise shift every later field.
		if (str != null && str.equals("null")) return null;
		return str;
	}
	
	/**
	 * Writes one line of six "||"-separated fields: link, options, title, category, sort number
	 * and rowId. For example, link "a|b", empty options, title "T", no category, sort 100 and
	 * rowId 5 give "a-b||null||T||null||100||5".
	 */
	public static String exportLink(Cursor row){
		String rowId = row.getString(row.getColumnIndexOrThrow(KEY_ROWID));
		StringBuffer strBuf = new StringBuffer();
		// 1 - link
		strBuf.append(removePipe(row.getString(row.getColumnIndexOrThrow(KEY_LINK))));
		// 2 - options
		strBuf.append("||");
		strBuf.append(noEmpty(row.getString(row.getColumnIndexOrThrow(KEY_OPTIONS))));
		// 3 - title
		strBuf.append("||");
		strBuf.append(noEmpty(removePipe(row.getString(row.getColumnIndexOrThrow(KEY_TITLE)))));
		// 4 - category
		strBuf.append("||");
		strBuf.append(noEmpty(removePipe(row.getString(row.getColumnIndexOrThrow(KEY_CATEGORY)))));
		// 5 - SortNumber
		strBuf.append("||");
		strBuf.append(noEmpty(row.getString(row.getColumnIndexOrThrow(KEY_SORTNUMBER))));
		// rowid
		strBuf.append("||");
		strBuf.append(rowId);
		String out = strBuf.toString();
		// exportAllLinks puts one link per line, so a newline inside a field would split the
		// record.
		out = out.replace("\n", " ");
		return out;
	}
	
	public static SiteLink getSiteLink(Cursor row){
		SiteLink sl = new SiteLink(row.getLong(row.getColumnIndexOrThrow(KEY_ROWID)), 
										row.getString(row.getColumnIndexOrThrow(KEY_LINK)),
										new LinkOptions(
												row.getString(row.getColumnIndexOrThrow(KEY_OPTIONS))
												)
										);
		return sl;
	}
	
	private static String noEmpty(String str){
		if (str != null && str.length() == 0) return null;
		return str;
	}
	
	public static TreeMap<String, String> parseLink(String row){
		TreeMap<String, String> hm = new TreeMap<String, String>();
		// The delimiter string is a set of characters, so every single '|' splits. A "||" pair
		// yields no empty token between its two characters.
		StringTokenizer tok = new StringTokenizer(row, "||");
		addToken(hm, KEY_LINK, tok);
		addToken(hm, KEY_OPTIONS, tok);
		addToken(hm, KEY_TITLE, tok);
		addToken(hm, KEY_CATEGORY, tok);
		addToken(hm, KEY_SORTNUMBER, tok);
		addToken(hm, KEY_ROWID, tok);
		return hm;
	}
	
	/**
	 * Any '|' left in a field would be read as a separator by parseLink.
	 */
	private static String removePipe(String line){
		if (line != null) return line.replace("|", "-");
		else return line;
	}

	/**
	 * Close the database
	 */
	public void close() {
		mDb = null;
	}

	/**
	 * Create a new link with the values provided, placed after the last sort
	 * number. If the link is successfully created return the new rowId,
	 * otherwise return a -1 to indicate failure.
	 * 
	 * @param link
	 *            the url of the link
	 * @param options
	 *            the link options
	 * @param title
	 *            the title of the link
	 * @param category
	 *            the category of the link
	 * @return rowId or -1 if failed
	 */
	public long createLink(String link, String options, String title, String category) {
		// MAX over an empty table is NULL and reads as 0, so the first link gets 100. A maximum of
		// 300 gives 400. If the query fails, the link also gets 100.
		int sortNumber = 0;
		try{
			Cursor cur;
			cur = mDb.rawQuery("SELECT MAX(sortnumber) FROM links", null);
			if (cur.moveToFirst()){
				sortNumber = cur.getInt(0);
			}
			cur.close();
		}catch(Exception e){
			Log.d(TAG, "createLinksort number: " + e);
		}
		
		sortNumber += 100;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_LINK, link);
		initialValues.put(KEY_OPTIONS, options);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_CATEGORY, category);
		initialValues.put(KEY_SORTNUMBER, sortNumber);
		
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Crea un link e si ripristina il rowId
	 */
	public long createLinkWithRowId(int rowId, String link, String options, String title, String category, int sortnumber) {		
		// The given rowId is inserted as is, so insert returns -1 if that id is already taken.
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, rowId);
		initialValues.put(KEY_LINK, link);
		initialValues.put(KEY_OPTIONS, options);
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_CATEGORY, category);
		initialValues.put(KEY_SORTNUMBER, sortnumber);
		
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	/**
	 * Delete the link with the given rowId
	 * 
	 * @param rowId
	 *            id of link to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteNote(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public String exportAllLinks(String orderBy){
		Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] { 
				KEY_ROWID, KEY_LINK, KEY_OPTIONS,KEY_LAST_UPDATE, KEY_TITLE, KEY_CATEGORY,
				KEY_SORTNUMBER
				},
				null, 
				null,
				null, 
				null, 
				orderBy);
		StringBuffer strBuff = new StringBuffer();
		while (mCursor.moveToNext()){
			strBuff.append(exportLink(mCursor)+"\n");
		}
		if (!mCursor.isClosed()){
			mCursor.close();
		}
		return strBuff.toString();
	}

	
	public String exportSingleLink(long rowId){
		String data = null;
		Cursor mCursor = null;
		try{
			mCursor = fetchLink(rowId);
			if (mCursor !=null){
				data = exportLink(mCursor)+"\n";
			}
		}finally{
			if (mCursor !=null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}
		return data;
	}
	
	/**
	 * Return a Cursor over the links, filtered by category and by text in
	 * title or link, ordered by sort number
	 * 
	 * @return Cursor over the matching links
	 */
	public Cursor fetchAllLinks(String category, String like) {
		String selection = null;
		// An empty category or "all" means no filter. "-" selects links with no category.
		if (!Formatta.isEmpty(category) && !category.equalsIgnoreCase("all")){
			if (category.equalsIgnoreCase("-")){
				selection =  KEY_CATEGORY+" IS NULL";
			}else{
				selection =  KEY_CATEGORY+"='"+Formatta.rimuoviApici(category)+"'";									
			}
		}
		// The text is matched anywhere in the title or the link, and it narrows any category
		// filter with AND.
		if (!Formatta.isEmpty(like)){
			String prefix = (selection==null)?"":selection+" AND ";
				selection = prefix+ "("+KEY_TITLE+" LIKE '%"+Formatta.rimuoviApici(like)+"%'"
						+" OR "+KEY_LINK+" LIKE '%"+Formatta.rimuoviApici(like)+"%')";
		}
		return mDb.query(DATABASE_TABLE, new String[] { 
				KEY_ROWID, KEY_LINK, KEY_OPTIONS,KEY_LAST_UPDATE, KEY_TITLE, KEY_CATEGORY,
				KEY_SORTNUMBER
				},
				selection, 
				null,
				null, 
				null, 
				KEY_SORTNUMBER);
	}
	
	/**
	 * Return a Cursor positioned at the link that matches the given rowId
	 * 
	 * @return Cursor positioned to matching link
	 */
	public Cursor fetchLink(long rowId) {
		// With no matching row, moveToFirst fails and column reads on the cursor throw. The caller
		// owns the cursor and must close it.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { 
				KEY_ROWID, KEY_LINK, KEY_OPTIONS,KEY_LAST_UPDATE, KEY_TITLE, KEY_CATEGORY,
				KEY_SORTNUMBER, KEY_LASTPAGE
				}, KEY_ROWID + "=" + rowId,
				null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the stored url of the given link
	 * 
	 * @param rowId
	 *            id of the link
	 * @param url
	 *            the url to retrieve
	 * @return Cursor positioned to matching url, or null if not found
	 */
	public Cursor fetchUrl(long rowId, String url) {

		String where = KEY_URLS_ROWID + "=" + rowId + " AND " + KEY_URLS_URL
				+ "='" + Formatta.rimuoviApici(url)+"'";

		Cursor mCursor = mDb.query(true, DATABASE_TABLE_URLS, new String[] {
				KEY_URLS_CHARSET, KEY_URLS_MIME
				}, where, null, null, null, null, null);
		// Returns null instead of an empty cursor. A non-null result is positioned on the row, and
		// the caller must close it.
		if (mCursor != null) {
			if (!mCursor.moveToFirst()) {
				mCursor.close();
				mCursor = null;
			}
		}
		return mCursor;
	}

	@Deprecated
	public ArrayList<String> getCategories(boolean plusDefault) {
		ArrayList<String> lista = new ArrayList<String>();
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
				KEY_CATEGORY }, null, null, null, null, KEY_CATEGORY + " DESC", null);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				do {
					lista.add(mCursor.getString(0));
					Log.d(TAG, "- "+mCursor.getString(0));
				} while (mCursor.moveToNext());
			}
		}
		if (mCursor != null) {
			mCursor.close();
			mCursor =null;
		}
		if (plusDefault){
			lista.add("New...");
		}
		return lista;
	}
	
	/**
	 * Return the url of the link that matches the given rowId
	 * 
	 * @param rowId
	 *            id of link to retrieve
	 * @return the url of the link
	 */
	public String getLink(long rowId) {
		String link = null;
		Cursor mCursor = null;
		try{
			mCursor = fetchLink(rowId);
			link = mCursor
					.getString(mCursor.getColumnIndexOrThrow(KEY_LINK));
		}finally{
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return link;
	}

	/**
	 * Return the rowId of the link with the given url
	 * 
	 * @param link
	 *            url of the link to look up
	 * @return rowId, or -1 if not found
	 */
	public int getRowLink(String link) {
		Log.d(TAG, "QUERY: "+ KEY_LINK+"='"+Formatta.rimuoviApici(link)+"'");
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_LINK, KEY_OPTIONS,
				KEY_LAST_UPDATE, KEY_TITLE, KEY_CATEGORY
				}, KEY_LINK
				+"='"+Formatta.rimuoviApici(link)+"'", null, null,
				null, null, null);
		// When several links share the url, only the first matching row is used.
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				int rowId = mCursor.getInt(mCursor
						.getColumnIndexOrThrow(KEY_ROWID));
				mCursor.close();
				return rowId;
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return -1;
	}

	/**
	 * Returns -1 when no link has this rowId.
	 */
	public int getSortNumber(long rowId) {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_SORTNUMBER
				}, KEY_ROWID+"=" +rowId, null, null,
				null, null, null);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				int sortnumber = mCursor.getInt(mCursor
						.getColumnIndexOrThrow(KEY_SORTNUMBER));
				mCursor.close();
				return sortnumber;
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return -1;
	}

	public String getTitle(long rowId) {
		String title = null;
		Cursor mCursor = null;
		try{
			mCursor = fetchLink(rowId);
			title = mCursor.getString(mCursor
					.getColumnIndexOrThrow(KEY_TITLE));
		}finally{
			if (mCursor != null) {
				mCursor.close();
			}
		}
		return title;
	}

	public boolean isOpen(){
		return (mDb !=null && mDb.isOpen());
	}
	
	/**
	 * Swaps the sort numbers of the two links. If the first update fails, neither link is changed.
	 */
	synchronized public boolean movePosition(long move, long destination){
		if (!isOpen()) return false;
		int moveSortNumber = getSortNumber(move);
		int destSortNumber = getSortNumber(destination);
		if (!updateSortNumber(move, destSortNumber)) return false;
		updateSortNumber(destination, moveSortNumber);
		return true;
	}

	/**
	 * Open the notes database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public NotesDbAdapter open() {
		// One helper serves every adapter in the process and is created under DB_LOCK, so
		// concurrent opens do not build two. Each adapter keeps its own handle and reopens it only
		// when it is missing or closed.
		synchronized (DB_LOCK) {
			if (sharedDbHelper == null) {
				sharedDbHelper = new DatabaseHelper(mCtx);
			}
			if (mDb == null || !mDb.isOpen()) {
				mDb = sharedDbHelper.getWritableDatabase();
			}
			return this;
		}
	}
	
	synchronized public boolean removeUrls(long rowId) {
		String where = KEY_URLS_ROWID + "=" + rowId ;
		if (!isOpen()) return false;
		int deleted = mDb.delete(DATABASE_TABLE_URLS, where, null);
		Log.d(TAG, "URLS - Deleted: "+deleted);
		// Also returns false when the link had no stored urls.
		return (deleted>0);
	}

	
	synchronized public boolean resetLastUpdate(long rowId) {
		if (!isOpen()) return false;
		ContentValues args = new ContentValues();
		// 0 replaces the millisecond timestamp written by updateLastUpdate.
		args.put(KEY_LAST_UPDATE, 0);
		int updated = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null);
		return (updated>0);
	}
	
	/**
	 * Overwrites the first two links in sort order, or inserts them with sort numbers 100 and 200
	 * when they do not exist.
	 */
	public void setupFirstLink(String firstLink, String secondLink, String options, String title, String secondTitle, String category){
		Cursor mCursor = null;
		int rowId;
		try{
			mCursor = mDb.query(DATABASE_TABLE, new String[] { 
					KEY_ROWID, KEY_LINK, KEY_OPTIONS,KEY_LAST_UPDATE, KEY_TITLE, KEY_CATEGORY,
					KEY_SORTNUMBER
					},
					null, 
					null,
					null, 
					null, 
					KEY_SORTNUMBER);
			if (mCursor.moveToFirst()){
				rowId = mCursor.getInt(0);
				Log.d(TAG, "update first link");
				updateLink(rowId, firstLink, options, title, category);
			}else{
				Log.d(TAG, "First time. Setup link");
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_LINK, firstLink);
				initialValues.put(KEY_OPTIONS, options);
				initialValues.put(KEY_TITLE, title);
				initialValues.put(KEY_CATEGORY, category);
				initialValues.put(KEY_SORTNUMBER, 100);						
				mDb.insert(DATABASE_TABLE, null, initialValues);
			}
			// The cursor was read before any insert, so moveToNext sees only rows that existed
			// before this call.
			if (secondLink != null){
				if (mCursor.moveToNext()){
					rowId = mCursor.getInt(0);
					Log.d(TAG, "update second link");
					updateLink(rowId, secondLink, options, secondTitle, category);
				}else{
					Log.d(TAG, "First time. Setup link2");
					ContentValues initialValues = new ContentValues();
					initialValues.put(KEY_LINK, secondLink);
					initialValues.put(KEY_OPTIONS, options);
					initialValues.put(KEY_TITLE, secondTitle);
					initialValues.put(KEY_CATEGORY, category);
					initialValues.put(KEY_SORTNUMBER, 200);						
					mDb.insert(DATABASE_TABLE, null, initialValues);
				}
			}
		} catch (Exception e){
			Log.e(TAG, "setupFirstLink", e);
		}
		finally{
			if (mCursor !=null && !mCursor.isClosed()){
				mCursor.close();
			}
		}
	}
	
	synchronized public boolean updateLastPage(long rowId, String lastPage) {
		if (!isOpen()) return false;
		int retInt = -1;
		ContentValues args = new ContentValues();
		args.put(KEY_LASTPAGE, lastPage);
		try{
			retInt = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null);
		}catch(Throwable e){
			Log.e(TAG, e.toString());
			return false;
		}
		return (retInt>0);
	}
	
	synchronized public boolean updateLastUpdate(long rowId) {
		if (!isOpen()) return false;
		ContentValues args = new ContentValues();
		args.put(KEY_LAST_UPDATE, System.currentTimeMillis());
		int updated = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null);
		return (updated>0);
	}

	/**
	 * Update the link using the details provided. The link to be updated is
	 * specified using the rowId
	 * 
	 * @param rowId
	 *            id of link to update
	 * @param link
	 *            value to set the url to
	 * @param options
	 *            value to set the options to
	 * @param title
	 *            value to set the title to
	 * @param category
	 *            value to set the category to
	 * @return true if the link was successfully updated, false otherwise
	 */
	synchronized public boolean updateLink(long rowId, String link, String options, String title, String category) {
		if (!isOpen()) return false;
		ContentValues args = new ContentValues();
		args.put(KEY_LINK, link);
		args.put(KEY_OPTIONS, options);
		args.put(KEY_TITLE, title);
		args.put(KEY_CATEGORY, category);
		int updated = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null);
		return (updated>0);
	}
	
	/**
	 * Aggiorna solo l'url partendo dal rowid
	 */
	public boolean updateLinkUrl(int rowId, String link){
		if (!isOpen()) return false;
		ContentValues args = new ContentValues();
		args.put(KEY_LINK, link);
		int updated =  mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null);
		return (updated > 0);		
	}

	public boolean updateSortNumber(long rowId, int sortnumber) {
		if (!isOpen()) return false;
		ContentValues args = new ContentValues();
		args.put(KEY_SORTNUMBER, sortnumber);
		int updated = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null);
		return (updated>0);
	}
	
	/**
	 * Aggiorna solo il titolo partendo dal rowid, se il titolo e' vuoto
	 */
	public boolean updateTitle(int rowId, String title){
		if (!isOpen()) return false;
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, title);
		// Only fills a missing or empty title, so a title that is already set is kept.
		int updated =  mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId +" AND ("+KEY_TITLE+" IS NULL OR "+KEY_TITLE+"='')", null);
		return (updated > 0);		
	}

	/**
	 * Inserts the url row when fetchUrl finds none. Otherwise it updates the mime and charset in
	 * place.
	 */
	synchronized public boolean updateUrl(long rowId, String url,
			String mimetype, String url_charset) {
		String where = KEY_URLS_ROWID + "=" + rowId + " AND "
				+ KEY_URLS_URL + "='" + Formatta.rimuoviApici(url)+"'";
		if (!isOpen()) return false;
		Cursor mCursor = fetchUrl(rowId, url);
		ContentValues args = new ContentValues();
		args.put(KEY_URLS_MIME, mimetype);
		args.put(KEY_URLS_CHARSET, url_charset);
		if (mCursor == null) {
			args.put(KEY_URLS_ROWID, rowId);
			args.put(KEY_URLS_URL, url);
			long val = mDb.insert(DATABASE_TABLE_URLS, null, args);
			// insert returns -1 on failure.
			return (val >= 0);

		} else {
			mCursor.close();
			int updated = mDb
					.update(DATABASE_TABLE_URLS, args, where, null);
			return (updated > 0);
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// DATABASE_CREATE already includes every column added by the upgrade steps, so a new
			// database needs no upgrade.
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE2);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Upgrading database from version "+oldVersion+" to "+newVersion);
			// The steps are cumulative: each runs when the stored version is older than its own. A
			// version 3 database runs all four in order.
			if (oldVersion < 4){
				db.execSQL(UPDATE_V4);
			}
			if (oldVersion < 5){
				// The column must exist before V5_B fills it.
				db.execSQL(UPDATE_V5_A);
				db.execSQL(UPDATE_V5_B);
			}
			if (oldVersion < 6){
				db.execSQL(UPDATE_V6);
			}
			if (oldVersion < 7){
				db.execSQL(UPDATE_V7);
			}
			
		}
	}
}
