/*
 * Stand-in for the phone's telephony provider (authority "telephony"): its carriers table of APNs,
 * kept in SQLite with the columns the activity reads. A test registers it with
 * Robolectric.setupContentProvider before the activity starts and adds its APNs through insert.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class TelephonyProvider extends ContentProvider {

	private static final String TABLE = "carriers";

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, name TEXT, apn TEXT,"
				+ " proxy TEXT, port TEXT, user TEXT, server TEXT, password TEXT, mmsc TEXT, mcc TEXT,"
				+ " mnc TEXT, numeric TEXT, mmsproxy TEXT, mmsport TEXT, type TEXT);");
		return true;
	}

	// content://telephony/carriers names the whole table, content://telephony/carriers/<id> one row.
	private static String[] rowArgs(Uri uri) {
		return uri.getPathSegments().size() > 1 ? new String[] {uri.getLastPathSegment()} : null;
	}

	private static String rowWhere(Uri uri) {
		return rowArgs(uri) == null ? null : "_id=?";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mDb.query(TABLE, projection, rowWhere(uri), rowArgs(uri), null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update(TABLE, values, rowWhere(uri), rowArgs(uri));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mDb.insert(TABLE, null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
