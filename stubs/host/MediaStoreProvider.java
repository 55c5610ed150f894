// Stands in for the phone's media store (authority "media"): image rows in an SQLite table, their
// files in files/media/. Register once per test: Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
package com.selmemex.host;

import java.io.File;
import java.io.FileNotFoundException;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase db;
	private File dir;

	@Override
	public boolean onCreate() {
		dir = new File(getContext().getFilesDir(), "media");
		dir.mkdirs();
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " mime_type TEXT, date_added INTEGER, date_modified INTEGER, is_pending INTEGER)");
		return true;
	}

	/** Inserts the row and gives it a file named by its id. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("images", null, values);
		ContentValues data = new ContentValues();
		data.put("_data", new File(dir, id + ".jpg").getPath());
		db.update("images", data, "_id = ?", new String[] { String.valueOf(id) });
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("images", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("images", values, where(uri, selection), args(uri, selectionArgs));
	}

	/** Deletes the rows and their files. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = query(uri, new String[] { "_data" }, selection, selectionArgs, null);
		while (cursor.moveToNext())
			new File(cursor.getString(0)).delete();
		cursor.close();
		return db.delete("images", where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (!cursor.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
		} finally {
			cursor.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	// An item uri (.../media/<id>) picks its own row; a table uri, the rows the selection picks.
	private static String where(Uri uri, String selection) {
		return isItem(uri) ? "_id = ?" : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return isItem(uri) ? new String[] { uri.getLastPathSegment() } : selectionArgs;
	}

	private static boolean isItem(Uri uri) {
		return TextUtils.isDigitsOnly(uri.getLastPathSegment());
	}
}
