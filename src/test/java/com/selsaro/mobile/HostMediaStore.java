/*
 * Serves a content provider backed by an in-memory SQLite table of files. Insert stores the given
 * values plus a display name taken from the file name at the _data path, and returns the URI with
 * the new row id appended. A query on a URI ending in digits reads that one row, and openFile
 * opens the file named by that row's _data, read-only. PhotoTest registers it under the MediaStore
 * authority and calls count to check how many rows exist.
 */
package com.selsaro.mobile;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's MediaStore in tests: one table of files with their path, display name and date; an
 * image's content URI opens its file.
 */
public class HostMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) makes a database that lives only in memory, so each provider instance
        // starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, datetaken INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // DISPLAY_NAME is always overwritten with the last path element of DATA, so
        // /x/dovolena.jpg gives dovolena.jpg. A values set without DATA makes new File(null) throw
        // a NullPointerException.
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(values.getAsString(MediaStore.MediaColumns.DATA)).getName());
        // The returned URI keeps the caller's base, so the first insert into the images URI
        // returns that URI with /1 appended, because AUTOINCREMENT ids start at 1.
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A numeric last segment, as in .../media/7, replaces any caller selection with a match on
        // that id. Other URIs, such as the collection URI, pass the caller's selection through
        // unchanged.
        if (uri.getLastPathSegment().matches("\\d+")) {
            selection = "_id=?";
            args = new String[]{uri.getLastPathSegment()};
        }
        return db.query("files", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports JPEG, whatever row it names.
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // This reuses query, so only a URI ending in a row id picks a particular file. For any
        // other URI the first row of the whole table is opened.
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The mode argument is ignored, and the file is always opened read-only.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    public int count() {
        // This counts all rows regardless of URI, which lets tests see whether a gallery save or
        // delete reached the table.
        try (Cursor cursor = db.query("files", null, null, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
