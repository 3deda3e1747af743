/*
 * Exposes a SQLite database of four tables (log, friend, picture and thumbnail) through content
 * URIs, where each table can be reached as a whole collection or as one row by numeric id. A
 * static UriMatcher turns each incoming URI into a match code. Insert, update, delete, query and
 * getType each switch on that code to pick the table and, for single-row URIs, add an _id
 * condition. Write operations notify observers of the URI, and cursors from query register on
 * their URI, so open cursors can refresh after a write. For picture and thumbnail rows, openFile
 * backs the row with a JPEG file under the app's external files directory and records its path in
 * _data, and a single-row delete removes that file before removing the row.
 */
package com.melmelix.fadia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FadiaContentProvider extends ContentProvider {

	private static final String TAG = "FadiaContentProvider";

	/**
	 * Column names used across the tables; _id is the autoincrement primary key of every table,
	 * and _data holds the file path for picture and thumbnail rows.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_DATA = "_data";
	public static final String KEY_NAME = "NAME";
	public static final String KEY_STATUS = "STATUS";
	public static final String KEY_NOTIFICATION = "NOTIFICATION";
	public static final String KEY_TIME_START = "TIME_START";
	public static final String KEY_TIME_STOP = "TIME_STOP";
	public static final String KEY_TIME_UPDATE = "TIME_UPDATE";
	public static final String KEY_MEMBER_ID = "MEMBER_ID";
	public static final String KEY_PICTURE_ID = "PICTURE_ID";
	public static final String KEY_PICTURE_URI = "PICTURE_URI";
	public static final String KEY_THUMBNAIL_URI = "THUMBNAIL_URI";
	
	/**
	 * Every content URI below is built from this authority and the matcher only accepts URIs
	 * carrying it, so the two must stay identical.
	 */
	private static final String AUTHORITY = "com.melmelix.fadiacontentprovider";

	/**
	 * Match codes come in pairs per table: the collection code, then the single-row code one
	 * higher.
	 */
	private static final int ALL_ROWS_LOG = 1;
	private static final int SINGLE_ROW_LOG = 2;

	private static final int ALL_ROWS_FRIEND = 3;
	private static final int SINGLE_ROW_FRIEND = 4;

	private static final int ALL_ROWS_PICTURE = 5;
	private static final int SINGLE_ROW_PICTURE = 6;

	private static final int ALL_ROWS_THUMBNAIL = 7;
	private static final int SINGLE_ROW_THUMBNAIL = 8;

	public static final Uri CONTENT_URI_LOG = Uri
			.parse("content://" + AUTHORITY + "/log");
	public static final Uri CONTENT_URI_FRIEND = Uri
			.parse("content://" + AUTHORITY + "/friend");
	public static final Uri CONTENT_URI_PICTURE = Uri
			.parse("content://" + AUTHORITY + "/picture");
	public static final Uri CONTENT_URI_THUMBNAIL = Uri
			.parse("content://" + AUTHORITY + "/thumbnail");
	
	/**
	 * Matches "<table>" to the collection code and "<table>/#" to the single-row code. Because "#"
	 * only matches digits, .../picture/12 yields SINGLE_ROW_PICTURE, while .../picture/abc yields
	 * UriMatcher.NO_MATCH and falls to each switch's default.
	 */
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "log", ALL_ROWS_LOG);
		uriMatcher.addURI(AUTHORITY, "log/#", SINGLE_ROW_LOG);
		uriMatcher.addURI(AUTHORITY, "friend", ALL_ROWS_FRIEND);
		uriMatcher.addURI(AUTHORITY, "friend/#", SINGLE_ROW_FRIEND);
		uriMatcher.addURI(AUTHORITY, "picture", ALL_ROWS_PICTURE);
		uriMatcher.addURI(AUTHORITY, "picture/#", SINGLE_ROW_PICTURE);
		uriMatcher.addURI(AUTHORITY, "thumbnail", ALL_ROWS_THUMBNAIL);
		uriMatcher.addURI(AUTHORITY, "thumbnail/#", SINGLE_ROW_THUMBNAIL);
	}

	private FadiaOpenHelper fadiaOpenHelper;

	@Override
	public boolean onCreate() {
		Log.v(TAG, "onCreate");

		// Constructing the helper does not open the database; the first getWritableDatabase or
		// getReadableDatabase call opens it and runs the helper's onCreate or onUpgrade.
		fadiaOpenHelper = new FadiaOpenHelper(getContext(),
				FadiaOpenHelper.DATABASE_NAME, null,
				FadiaOpenHelper.DATABASE_VERSION);
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.v(TAG, "insert");

		SQLiteDatabase db = fadiaOpenHelper.getWritableDatabase();

		// With no null-column hack, an empty ContentValues makes db.insert fail and return -1
		// instead of inserting an all-null row.
		String nullColumnHack = null;

		switch (uriMatcher.match(uri)) {
		case SINGLE_ROW_LOG:
		case ALL_ROWS_LOG:
			long id = db.insert(FadiaOpenHelper.DATABASE_TABLE_LOG,
					nullColumnHack, values);
			if (id > -1) {
				Uri insertedItemUri = ContentUris.withAppendedId(
						CONTENT_URI_LOG, id);
				getContext().getContentResolver().notifyChange(
						insertedItemUri, null);
				return insertedItemUri;
			} else {
				return null;
			}
		case SINGLE_ROW_FRIEND:
		case ALL_ROWS_FRIEND:
			id = db.insert(FadiaOpenHelper.DATABASE_TABLE_FRIEND,
					nullColumnHack, values);
			if (id > -1) {
				Uri insertedItemUri = ContentUris.withAppendedId(
						CONTENT_URI_FRIEND, id);
				getContext().getContentResolver().notifyChange(
						insertedItemUri, null);
				return insertedItemUri;
			} else {
				return null;
			}
		case SINGLE_ROW_PICTURE:
		case ALL_ROWS_PICTURE:
			id = db.insert(FadiaOpenHelper.DATABASE_TABLE_PICTURE,
					nullColumnHack, values);
			if (id > -1) {
				Uri insertedItemUri = ContentUris.withAppendedId(
						CONTENT_URI_PICTURE, id);
				getContext().getContentResolver().notifyChange(
						insertedItemUri, null);
				return insertedItemUri;
			} else {
				return null;
			}
		case SINGLE_ROW_THUMBNAIL:
		case ALL_ROWS_THUMBNAIL:
			id = db.insert(FadiaOpenHelper.DATABASE_TABLE_THUMBNAIL,
					nullColumnHack, values);
			if (id > -1) {
				Uri insertedItemUri = ContentUris.withAppendedId(
						CONTENT_URI_THUMBNAIL, id);
				getContext().getContentResolver().notifyChange(
						insertedItemUri, null);
				return insertedItemUri;
			} else {
				return null;
			}
		default:
			break;
		}

		return null;
	}

	/**
	 * Updates rows of the URI's table and returns how many changed. For single-row URIs the
	 * caller's clause is ANDed with an _id condition taken from the path. Observers of the URI are
	 * notified even when the count is 0 or the URI matched nothing.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		Log.v(TAG, "update");

		SQLiteDatabase db = fadiaOpenHelper.getWritableDatabase();
		String id;
		int count = 0;

		switch (uriMatcher.match(uri)) {
		case ALL_ROWS_LOG:
			count = db.update(FadiaOpenHelper.DATABASE_TABLE_LOG, values,
					where, whereArgs);
			break;
		case SINGLE_ROW_LOG:
			// For .../log/5 the path segments are ["log", "5"], so index 1 is the id, and the
			// matcher's "#" guarantees digits. Parenthesizing the caller's clause keeps an OR
			// inside it bound to the _id test, e.g. _id = 5 AND (a = 1 OR b = 2).
			id = uri.getPathSegments().get(1);
			count = db.update(
					FadiaOpenHelper.DATABASE_TABLE_LOG,
					values,
					KEY_ID
							+ " = "
							+ id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ")" : ""), whereArgs);
			break;
		case ALL_ROWS_FRIEND:
			count = db.update(FadiaOpenHelper.DATABASE_TABLE_FRIEND, values,
					where, whereArgs);
			break;
		case SINGLE_ROW_FRIEND:
			id = uri.getPathSegments().get(1);
			count = db.update(
					FadiaOpenHelper.DATABASE_TABLE_FRIEND,
					values,
					KEY_ID
							+ " = "
							+ id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ")" : ""), whereArgs);
			break;
		case ALL_ROWS_PICTURE:
			count = db.update(FadiaOpenHelper.DATABASE_TABLE_PICTURE, values,
					where, whereArgs);
			break;
		case SINGLE_ROW_PICTURE:
			id = uri.getPathSegments().get(1);
			count = db.update(
					FadiaOpenHelper.DATABASE_TABLE_PICTURE,
					values,
					KEY_ID
							+ " = "
							+ id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ")" : ""), whereArgs);
			break;
		case ALL_ROWS_THUMBNAIL:
			count = db.update(FadiaOpenHelper.DATABASE_TABLE_THUMBNAIL, values,
					where, whereArgs);
			break;
		case SINGLE_ROW_THUMBNAIL:
			id = uri.getPathSegments().get(1);
			count = db.update(
					FadiaOpenHelper.DATABASE_TABLE_THUMBNAIL,
					values,
					KEY_ID
							+ " = "
							+ id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ")" : ""), whereArgs);
			break;
		default:
			break;
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Deletes rows of the URI's table and returns the count, building single-row conditions the
	 * same way update does. For single picture and thumbnail rows, the stored file is removed
	 * first.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		Log.v(TAG, "delete");

		SQLiteDatabase db = fadiaOpenHelper.getWritableDatabase();
		String id;
		int count = 0;

		switch (uriMatcher.match(uri)) {
		case ALL_ROWS_LOG:
			count = db.delete(FadiaOpenHelper.DATABASE_TABLE_LOG, where,
					whereArgs);
			break;
		case SINGLE_ROW_LOG:
			id = uri.getPathSegments().get(1);
			count = db.delete(FadiaOpenHelper.DATABASE_TABLE_LOG,
					KEY_ID
							+ "="
							+ id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ")" : ""), whereArgs);
			break;
		case ALL_ROWS_FRIEND:
			count = db.delete(FadiaOpenHelper.DATABASE_TABLE_FRIEND, where,
					whereArgs);
			break;
		case SINGLE_ROW_FRIEND:
			id = uri.getPathSegments().get(1);
			count = db.delete(
					FadiaOpenHelper.DATABASE_TABLE_FRIEND,
					KEY_ID
							+ " = "
							+ id
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ")" : ""), whereArgs);
			break;
		case ALL_ROWS_PICTURE:
			count = db.delete(FadiaOpenHelper.DATABASE_TABLE_PICTURE, where,
					whereArgs);
			break;
		case SINGLE_ROW_PICTURE:
			// The combined clause is written back into where so that the file lookup and the row
			// delete below use exactly the same condition.
			id = uri.getPathSegments().get(1);
			where = KEY_ID
					+ " = "
					+ id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			// Remove the stored image file before deleting its row
			Cursor c = query(uri, new String[] { KEY_ID, KEY_DATA }, where,
					whereArgs, null);
			// Only the first matching row's file is touched. The file is deleted only if it exists
			// and resolves inside the external files directory. The row is deleted whether or not
			// a file was found or removed.
			if (c.moveToFirst() && !c.isNull(c.getColumnIndex(KEY_DATA))) {
				String filePath = c.getString(c.getColumnIndex(KEY_DATA));
				File file = new File(filePath);
				if (file.exists() && isInExternalFilesDir(file)) {
					file.delete();
				}
			}
			c.close();
			count = db.delete(FadiaOpenHelper.DATABASE_TABLE_PICTURE, where,
					whereArgs);
			break;
		case ALL_ROWS_THUMBNAIL:
			count = db.delete(FadiaOpenHelper.DATABASE_TABLE_THUMBNAIL, where,
					whereArgs);
			break;
		case SINGLE_ROW_THUMBNAIL:
			id = uri.getPathSegments().get(1);
			where = KEY_ID
					+ " = "
					+ id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			// Same file cleanup as the picture case, applied to the thumbnail table's _data path.
			c = query(uri, new String[] { KEY_ID, KEY_DATA }, where, whereArgs,
					null);
			if (c.moveToFirst() && !c.isNull(c.getColumnIndex(KEY_DATA))) {
				String filePath = c.getString(c.getColumnIndex(KEY_DATA));
				File file = new File(filePath);
				if (file.exists() && isInExternalFilesDir(file)) {
					file.delete();
				}
			}
			c.close();
			count = db.delete(FadiaOpenHelper.DATABASE_TABLE_THUMBNAIL, where,
					whereArgs);
			break;
		}

		// Notification goes to the URI as given, so observers of a collection URI are told when
		// one of its rows is deleted through that collection URI, but not through a row URI unless
		// they observe descendants.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * The table is set from the match code; single-row URIs add an _id condition through
	 * appendWhere, which the builder ANDs with the caller's where. The returned cursor is
	 * registered on the URI, so the notifyChange calls in insert, update and delete reach it.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String where,
			String[] whereArgs, String sortOrder) {
		Log.v(TAG, "query");

		SQLiteDatabase db = fadiaOpenHelper.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		switch (uriMatcher.match(uri)) {
		case SINGLE_ROW_LOG:
			Log.v(TAG, "query/SINGLE_ROW_LOG");
			String id = uri.getPathSegments().get(1);
			queryBuilder.appendWhere(KEY_ID + " = " + id);
			queryBuilder.setTables(FadiaOpenHelper.DATABASE_TABLE_LOG);
			break;
		case ALL_ROWS_LOG:
			Log.v(TAG, "query/ALL_ROWS_LOG");
			queryBuilder.setTables(FadiaOpenHelper.DATABASE_TABLE_LOG);
			break;
		case SINGLE_ROW_FRIEND:
			Log.v(TAG, "query/SINGLE_ROW_FRIEND");
			id = uri.getPathSegments().get(1);
			queryBuilder.appendWhere(KEY_ID + " = " + id);
			queryBuilder.setTables(FadiaOpenHelper.DATABASE_TABLE_FRIEND);
			break;
		case ALL_ROWS_FRIEND:
			Log.v(TAG, "query/ALL_ROWS_FRIEND");
			queryBuilder.setTables(FadiaOpenHelper.DATABASE_TABLE_FRIEND);
			break;
		case SINGLE_ROW_PICTURE:
			Log.v(TAG, "query/SINGLE_ROW_PICTURE");
			id = uri.getPathSegments().get(1);
			queryBuilder.appendWhere(KEY_ID + " = " + id);
			queryBuilder.setTables(FadiaOpenHelper.DATABASE_TABLE_PICTURE);
			break;
		case ALL_ROWS_PICTURE:
			Log.v(TAG, "query/ALL_ROWS_PICTURE");
			queryBuilder.setTables(FadiaOpenHelper.DATABASE_TABLE_PICTURE);
			break;
		case SINGLE_ROW_THUMBNAIL:
			Log.v(TAG, "query/SINGLE_ROW_THUMBNAIL");
			id = uri.getPathSegments().get(1);
			queryBuilder.appendWhere(KEY_ID + " = " + id);
			queryBuilder.setTables(FadiaOpenHelper.DATABASE_TABLE_THUMBNAIL);
			break;
		case ALL_ROWS_THUMBNAIL:
			Log.v(TAG, "query/ALL_ROWS_THUMBNAIL");
			queryBuilder.setTables(FadiaOpenHelper.DATABASE_TABLE_THUMBNAIL);
			break;
		default:
			Log.v(TAG, "query/default");
			break;
		}

		// No grouping or having clause is applied; projection, where arguments and sort order pass
		// straight through.
		Cursor c = queryBuilder.query(db, projection, where, whereArgs, null,
				null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/**
	 * Maps collection codes to vnd.android.cursor.dir types and single-row codes to
	 * vnd.android.cursor.item types. An unmatched URI throws IllegalArgumentException rather than
	 * returning null.
	 */
	@Override
	public String getType(Uri uri) {
		Log.v(TAG, "getType");

		switch (uriMatcher.match(uri)) {
		case ALL_ROWS_LOG:
			Log.v(TAG, "getType/ALL_ROWS_LOG");
			return "vnd.android.cursor.dir/vnd.example.log";
		case SINGLE_ROW_LOG:
			Log.v(TAG, "getType/SINGLE_ROW_LOG");
			return "vnd.android.cursor.item/vnd.example.log";
		case ALL_ROWS_FRIEND:
			Log.v(TAG, "getType/ALL_ROWS_FRIEND");
			return "vnd.android.cursor.dir/vnd.example.friend";
		case SINGLE_ROW_FRIEND:
			Log.v(TAG, "getType/SINGLE_ROW_FRIEND");
			return "vnd.android.cursor.item/vnd.example.friend";
		case ALL_ROWS_PICTURE:
			Log.v(TAG, "getType/ALL_ROWS_PICTURE");
			return "vnd.android.cursor.dir/vnd.example.picture";
		case SINGLE_ROW_PICTURE:
			Log.v(TAG, "getType/SINGLE_ROW_PICTURE");
			return "vnd.android.cursor.item/vnd.example.picture";
		case ALL_ROWS_THUMBNAIL:
			Log.v(TAG, "getType/ALL_ROWS_THUMBNAIL");
			return "vnd.android.cursor.dir/vnd.example.thumbnail";
		case SINGLE_ROW_THUMBNAIL:
			Log.v(TAG, "getType/SINGLE_ROW_THUMBNAIL");
			return "vnd.android.cursor.item/vnd.example.thumbnail";
		default:
			Log.v(TAG, "getType/default");
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * Opens the file behind a picture or thumbnail row. The path comes from _data, or, if that is
	 * null, is derived from NAME. A missing file is created empty and its path is saved back into
	 * the row. Any path resolving outside the external files directory is refused with
	 * FileNotFoundException.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		String name = null;
		String path = null;
		// Only the first returned row is read; for a single-row URI the query's _id condition
		// makes that the row itself.
		Cursor c = query(uri, new String[] { KEY_ID, KEY_DATA, KEY_NAME }, null,
				null, null);
		if (c.moveToFirst()) {
			path = c.getString(c.getColumnIndex(KEY_DATA));
			name = c.getString(c.getColumnIndex(KEY_NAME));
		}
		c.close();
		// No stored path yet: derive one from the row name under the app's pictures dir
		if (path == null) {
			// A missing row, or a row with neither path nor name, leaves nothing to derive a path
			// from, so the failure is reported as FileNotFoundException.
			if (name == null) {
				throw new FileNotFoundException("No row or name for " + uri);
			}
			// Environment.DIRECTORY_PICTURES is "Pictures". A row named "cat" therefore gives
			// <external files>/Pictures/cat.jpg for a picture URI and <external
			// files>/Pictures/.thumbnails/cat.jpg for a thumbnail URI.
			String subDir = Environment.DIRECTORY_PICTURES;
			switch (uriMatcher.match(uri)) {
			case SINGLE_ROW_PICTURE:
				break;
			case SINGLE_ROW_THUMBNAIL:
				subDir += "/.thumbnails";
				break;
			default:
				break;
			}
			path = getContext().getExternalFilesDir(subDir) + "/" + name
					+ ".jpg";
		}

		File file = new File(path);

		// The check runs after the path is chosen, so both stored and derived paths must pass it
		// before any file is created or opened.
		if (!isInExternalFilesDir(file)) {
			throw new FileNotFoundException("Path outside app files dir: " + path);
		}

		// No MODE_CREATE flag is set below, so the file has to exist before
		// ParcelFileDescriptor.open is called. If creation throws, the error is only logged, and
		// open then raises FileNotFoundException itself.
		if (!file.exists()) {
			try {
				file.createNewFile();
				ContentValues values = new ContentValues();
				values.put(FadiaContentProvider.KEY_DATA, path);
				// The update goes through the same URI, so the path is stored on this row and
				// observers of the URI are notified. Later opens and deletes then read _data
				// instead of deriving the path again.
				update(uri, values, null, null);
				Log.v(TAG, "openFile create " + path);
			} catch (IOException e) {
				Log.d(TAG, "File creation failed: " + e.getMessage());
			}
		}

		// Mode letters are mapped onto ParcelFileDescriptor flags: "w" write, "r" read, and "+"
		// append. A plain "w" or a "t" truncates, so a shorter rewrite leaves no old bytes.
		int m = 0;
		// Worked cases: "r" gives MODE_READ_ONLY (0x10000000); "rw" gives MODE_READ_ONLY |
		// MODE_WRITE_ONLY (0x30000000), which equals MODE_READ_WRITE with no truncation; "wt"
		// gives write-only with truncation.
		if (mode.contains("w"))
			m |= ParcelFileDescriptor.MODE_WRITE_ONLY;
		if (mode.equals("w") || mode.contains("t"))
			m |= ParcelFileDescriptor.MODE_TRUNCATE;
		if (mode.contains("r"))
			m |= ParcelFileDescriptor.MODE_READ_ONLY;
		if (mode.contains("+"))
			m |= ParcelFileDescriptor.MODE_APPEND;

		return ParcelFileDescriptor.open(file, m);
	}

	/**
	 * True only when the file's canonical path starts with the canonical external files directory
	 * plus a separator. The trailing separator stops a sibling such as .../files2/x from matching
	 * .../files, and also means the directory itself never matches. A null directory (external
	 * storage unavailable) or an IOException during canonicalization yields false.
	 */
	private boolean isInExternalFilesDir(File file) {
		File base = getContext().getExternalFilesDir(null);
		if (base == null) {
			return false;
		}
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates the four tables and migrates older schemas; DATABASE_VERSION 3 is the schema built
	 * by the CREATE statements below.
	 */
	private static class FadiaOpenHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "fadia.db";
		private static final int DATABASE_VERSION = 3;
		private static final String DATABASE_TABLE_LOG = "log";
		private static final String DATABASE_TABLE_FRIEND = "friend";
		private static final String DATABASE_TABLE_PICTURE = "picture";
		private static final String DATABASE_TABLE_THUMBNAIL = "thumbnail";

		/**
		 * NAME columns use collate nocase, so equality tests and sorting on names ignore letter
		 * case, e.g. "Cat" = "cat" is true.
		 */
		private static final String DATABASE_CREATE_LOG = "create table "
				+ DATABASE_TABLE_LOG + " (" + KEY_ID
				+ " integer primary key autoincrement, " + KEY_NAME
				+ " text collate nocase, " + KEY_TIME_START + " long, "
				+ KEY_TIME_STOP + " long" + ");";

		private static final String DATABASE_CREATE_FRIEND = "create table "
				+ DATABASE_TABLE_FRIEND + " (" + KEY_ID
				+ " integer primary key autoincrement, " + KEY_NAME
				+ " text collate nocase, " + KEY_STATUS + " integer, "
				+ KEY_NOTIFICATION + " integer, " + KEY_TIME_STOP + " long, "
				+ KEY_TIME_UPDATE + " long, " + KEY_MEMBER_ID + " text, "
				+ KEY_PICTURE_ID + " text, " + KEY_PICTURE_URI + " text, "
				+ KEY_THUMBNAIL_URI + " text" + ");";

		private static final String DATABASE_CREATE_PICTURE = "create table "
				+ DATABASE_TABLE_PICTURE + " (" + KEY_ID
				+ " integer primary key autoincrement, " + KEY_DATA
				+ " text, " + KEY_NAME + " text collate nocase" + ");";

		private static final String DATABASE_CREATE_THUMBNAIL = "create table "
				+ DATABASE_TABLE_THUMBNAIL + " (" + KEY_ID
				+ " integer primary key autoincrement, " + KEY_DATA
				+ " text, " + KEY_NAME + " text collate nocase" + ");";
		
		/**
		 * Kept static so onUpgrade can start a service; it holds the context passed to the most
		 * recently constructed helper.
		 */
		private static Context context;

		public FadiaOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			FadiaOpenHelper.context = context;
		}

		/**
		 * Runs only when the database file does not exist yet, and builds all four tables directly
		 * at the current schema.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.v("FadiaOpenHelper", "onCreate");
			db.execSQL(DATABASE_CREATE_LOG);
			db.execSQL(DATABASE_CREATE_FRIEND);
			db.execSQL(DATABASE_CREATE_PICTURE);
			db.execSQL(DATABASE_CREATE_THUMBNAIL);
		}

		/**
		 * Each case takes one old version straight to version 3, and none falls through. From 1,
		 * it adds the picture and thumbnail tables and five friend columns, including
		 * NOTIFICATION, then starts UpgradeDatabaseIntentService. From 2, it adds only
		 * NOTIFICATION. Any other old version drops all four tables and recreates them, losing
		 * every row.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.v("FadiaOpenHelper", "onUpgrade");
			switch (oldVersion) {
			case 1:
				db.execSQL(DATABASE_CREATE_PICTURE);
				db.execSQL(DATABASE_CREATE_THUMBNAIL);
				db.execSQL("alter table " + DATABASE_TABLE_FRIEND + " add column " + KEY_NOTIFICATION + " text;");
				db.execSQL("alter table " + DATABASE_TABLE_FRIEND + " add column " + KEY_MEMBER_ID + " text;");
				db.execSQL("alter table " + DATABASE_TABLE_FRIEND + " add column " + KEY_PICTURE_ID + " text;");
				db.execSQL("alter table " + DATABASE_TABLE_FRIEND + " add column " + KEY_PICTURE_URI + " text;");
				db.execSQL("alter table " + DATABASE_TABLE_FRIEND + " add column " + KEY_THUMBNAIL_URI + " text;");
				context.startService(new Intent(context, UpgradeDatabaseIntentService.class));
				break;
			case 2:
				db.execSQL("alter table " + DATABASE_TABLE_FRIEND + " add column " + KEY_NOTIFICATION + " text;");
				break;
			default:
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LOG);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FRIEND);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PICTURE);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_THUMBNAIL);
				onCreate(db);
				break;
			}
		}
	}

}
