package se.brisatra.quizkampen.lite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpCookie;
import java.util.Locale;

import se.brisatra.quizkampen.connection.cookie.SerializableHttpCookie;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Content provider sharing login data: the auth cookie (read from the settings) and the
 * current user, stored in a local SQLite database.
 */
public class LoginDataProvider extends ContentProvider {
	private static final String TAG = "CookiesProvider";
	// Key fields
	public static final String KEY_ID = "id";
	public static final String KEY_COOKIE = "cookie";
	public static final String KEY_LOCALE = "locale";
	public static final String KEY_NAME = "name";
	public static final String CURRENT_USER_STRING = "CURRENT_USER";

	// Database and table values
	private static final String DATABASE_NAME = "cookies.db";
	private static final String COOKIES_TABLE = "cookies";
	private static final String USER_TABLE = "users";

	private static final int DATABASE_VERSION = 2;

	private SQLiteDatabase cookiesDB;

	// URI matches
	private static final int COOKIES = 1;
	private static final int COOKIE_NAME = 2;
	private static final int CURRENT_USER = 3;

	private static String packageName;

	// URIs pointing to data intended for other apps
	private static Uri CONTENT_URI;

	private static Uri CURR_USER;

	private static UriMatcher uriMatcher;

	public boolean onCreate() {
		Context context = getContext();

		packageName = QkSettingsHelper.getPackageBasename(context);

		CONTENT_URI = Uri.parse("content://" + packageName + ".provider/" + COOKIES_TABLE);
		CURR_USER = Uri.parse("content://" + packageName + ".provider/current_user");

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(packageName + ".provider", COOKIES_TABLE, COOKIES);
		uriMatcher.addURI(packageName + ".provider", COOKIES_TABLE + "/*", COOKIE_NAME);
		uriMatcher.addURI(packageName + ".provider", "current_user", CURRENT_USER);

		// Create a writable database
		CookiesDatabaseHelper dbHelper = new CookiesDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		cookiesDB = dbHelper.getWritableDatabase();

		return (cookiesDB != null);
	}

	/**
	 * Obtain MIME type for an URI.
	 * 
	 * @param uri
	 *          to handle interpreted and answered
	 * @throws IllegalArgumentException for unsupported URIs
	 */
	public String getType(final Uri uri) {

		switch (uriMatcher.match(uri)) {
			case COOKIES:
				return "vnd.android.cursor.dir/vnd." + packageName + ".provider";
			case COOKIE_NAME:
				return "vnd.android.cursor.item/vnd." + packageName + ".provider";
			case CURRENT_USER:
				return "vnd.android.cursor.item/vnd." + packageName + ".provider";
			default:
				throw new IllegalArgumentException("Unsupported URI : " + uri);
		}
	}

	/**
	 * Insert a new value in the provider database as a ContentValues object, either into the
	 * cookies table or as the current user.
	 * 
	 * @param uri
	 *          to handle interpreted and answered
	 * @param values
	 *          to be featured in database
	 */
	public Uri insert(final Uri uri, final ContentValues values) {
		long rowID = 0;
		switch (uriMatcher.match(uri)) {
			case COOKIES:
				rowID = cookiesDB.insert(COOKIES_TABLE, "quake", values);
				break;
			case CURRENT_USER:
				// replace so that only one current user row exists
				values.put(KEY_NAME, CURRENT_USER_STRING);
				rowID = cookiesDB.replace(USER_TABLE, "quake", values);
				break;
		}

		if (rowID > 0) {
			Uri rowUri = ContentUris.withAppendedId(uri, rowID);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into" + uri);
	}

	/**
	 * Delete a value from the database. Matched by the values in the string fields
	 * 
	 * @param uri
	 *          interpreted and answered
	 * @param selection
	 *          a SQL selection query
	 * @param selectionArgs
	 *          the query of a SQL call, applied after the selection
	 */
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		int count = 0;
		String deleteQuery;
		switch (uriMatcher.match(uri)) {
			case COOKIES:
				deleteQuery = selection;
				count = cookiesDB.delete(COOKIES_TABLE, deleteQuery, selectionArgs);
				break;
			case COOKIE_NAME:
				String name = uri.getPathSegments().get(1);
				deleteQuery = KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(name)
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				count = cookiesDB.delete(COOKIES_TABLE, deleteQuery, selectionArgs);
				break;
			case CURRENT_USER:
				deleteQuery = KEY_NAME + "=\"" + CURRENT_USER_STRING + '"';
				count = cookiesDB.delete(USER_TABLE, deleteQuery, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Update entries
	 * 
	 * @param uri
	 *          interpreted and answered
	 * @param values
	 *          to enter in database
	 * @param selection
	 *          a SQL selection query
	 * @param selectionArgs
	 *          the query of a SQL call, applied after the selection
	 */
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		int count = 0;
		String updateQuery;
		switch (uriMatcher.match(uri)) {
			case COOKIES:
				count = cookiesDB.update(COOKIES_TABLE, values, selection, selectionArgs);
				break;
			case COOKIE_NAME:
				String name = uri.getPathSegments().get(1);
				updateQuery = KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(name)
						+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
				count = cookiesDB.update(COOKIES_TABLE, values, updateQuery, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown" + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Read and return a (set of) entry(s) from the database.
	 * 
	 * @param uri
	 *          interpreted and answered
	 * @param projection
	 *          (null = all)
	 * @param selection
	 *          a SQL selection query
	 * @param selectionArgs
	 *          the query of a SQL call, applied after the selection
	 * @param sortOrder
	 *          (null -> name)
	 * @return a Cursor containing the entry(s)
	 */
	public Cursor query(final Uri uri,
														final String[] projection,
														final String selection,
														final String[] selectionArgs,
														final String sortOrder) {
		Cursor cursor;
		String order;
		String uriString = uri.toString().toLowerCase(Locale.ENGLISH);
		if (uriString.contains(CURRENT_USER_STRING.toLowerCase(Locale.ENGLISH))) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(USER_TABLE);
			qb.appendWhere(KEY_NAME + "=\"" + CURRENT_USER_STRING + '"');
			// If no sort order is specified use the default
			if (TextUtils.isEmpty(sortOrder)) {
				order = KEY_NAME;
			} else {
				order = sortOrder;
			}

			cursor = qb.query(cookiesDB, projection, selection, selectionArgs, null, null, order);
			// Tell the cursor what uri to watch, so it knows when its source data changes
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} else if (uriString.contains(COOKIES_TABLE)) {

			MatrixCursor matrixCursor = new MatrixCursor(new String[]{KEY_NAME, KEY_COOKIE}, 1);

			HttpCookie cookie = getAuthCookieFromPrefs();
			String name = cookie.getName();

			matrixCursor.addRow(new Object[]{name, new SerializableHttpCookie(false).encode(cookie)});

			// Tell the cursor what uri to watch, so it knows when its source data changes
			matrixCursor.setNotificationUri(getContext().getContentResolver(), uri);
			cursor = matrixCursor;
		} else {
			throw new IllegalArgumentException(String.format(Locale.ENGLISH,
																								 "Unsupported uri for %s: %s",
																								 this.getClass().getName(),
																								 uri));
		}
		return cursor;
	}

	private HttpCookie getAuthCookieFromPrefs() {
		return QkSettingsHelper.getAuthCookie(getContext());
	}


	/**
	 * Database helper. Creates or upgrades the database holding the cookies table
	 * (name, cookie) and the users table (name, id, locale).
	 */
	private static class CookiesDatabaseHelper extends SQLiteOpenHelper {

		/** Table to handle user related data */
		private static final String DATABASE_CREATE2 = "create table " + USER_TABLE +
																										" (" + KEY_NAME + " primary key" +
																										", " + KEY_ID + " INTEGER" +
																										", " + KEY_LOCALE + " TEXT);";

		private static final String DATABASE_CREATE = "create table " + COOKIES_TABLE +
																									" (" + KEY_NAME + " TEXT primary key" +
																									", " + KEY_COOKIE + " TEXT);";

		public CookiesDatabaseHelper(final Context context, final String name,
																 final SQLiteDatabase.CursorFactory factory, final int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE2);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			if (oldVersion < 1) {
				db.execSQL("DROP TABLE IF EXISTS " + COOKIES_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + USER_TABLE);
				onCreate(db);
			}
			if (oldVersion < 2) addLocaleColumn(db);
		}

		public void addLocaleColumn(SQLiteDatabase db) {
			db.execSQL("ALTER TABLE "+USER_TABLE+" ADD COLUMN "+KEY_LOCALE+" TEXT");
		}
	}
}
