/*
 * Backs the picker tests' media queries with an in-memory SQLite database. onCreate builds the
 * three tables. query and insert pick a table from the Uri's second path segment, and each query
 * cursor is registered for change notifications on its Uri. getType, delete and update touch no
 * data and return null or 0.
 */
package com.teltario.sharerim;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The media store for the picker tests: one SQLite table per media kind (audio, images, video)
 * under the "media" authority. Like the platform's provider it wraps the selection in
 * parentheses, which MediaDbUtils' bucket query relies on.
 */
public class PickMediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so the rows last only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        for (String table : new String[] {"audio", "images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " _display_name TEXT, _data TEXT, album TEXT, artist TEXT, duration INTEGER,"
                    + " mime_type TEXT, date_modified INTEGER, _size INTEGER, bucket_id TEXT,"
                    + " bucket_display_name TEXT)");
        }
        return true;
    }

    // content://media/external/<table>/media
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A selection x=1 becomes the WHERE clause (x=1); a null selection stays null, so every
        // row is returned.
        Cursor c = db.query(table(uri), projection, selection == null ? null : "(" + selection + ")", args,
                null, null, sortOrder);
        // Lets loaders observing the queried Uri be told of changes made through the resolver.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
