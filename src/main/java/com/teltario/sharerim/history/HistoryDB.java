/*
 * Stores share history in a SQLite table, one row per ShareRecord keyed by its ShareId. The
 * constructor opens a writable database, which makes the helper run onCreate on first use, and
 * every method then works on that one handle. insertData adds a record unless its ShareId is
 * already stored. updateHistory rewrites status and path for a ShareId, getAll returns every row
 * and deleteData removes one.
 */
package com.teltario.sharerim.History;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lenovo.channel.ShareRecord;

public class HistoryDB extends SQLiteOpenHelper {
    /**
     * Used both as the table name and, in the constructor, as the database file name.
     */
    private static final String TABLE_NAME = "historyV2";
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase db = null;

    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "RecordType TEXT, " +
                    "Type TEXT, " +
                    "ShareId TEXT, " +
                    "FileName TEXT, " +
                    "DeviceId TEXT, " +
                    "DeviceName TEXT, " +
                    "Time TEXT, " +
                    "Item ShareItem, " +
                    "MimeType TEXT, " +
                    "ThumbnailUrl TEXT, " +
                    "Size LONG, " +
                    "Path TEXT, " +
                    "FileType TEXT, " +
                    "Status TEXT );";

    public HistoryDB(Context context) {
        super(context, TABLE_NAME, null, DATABASE_VERSION);
        db = this.getWritableDatabase();
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and all stored history before recreating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public long insertData(Context context, ShareRecord sr, String fileType) {
        ContentValues args;
        String newRecordShareId = sr.getShareId();

        // The duplicate check scans every row and compares ShareId ignoring case, so its cost
        // grows with the table.
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        c.moveToFirst();

        while (!c.isAfterLast()) {
            String shareId = c.getString(c.getColumnIndex("ShareId"));
            if (shareId.equalsIgnoreCase(newRecordShareId)) {
                c.close();
                // A skipped insert returns 0.
                return 0;
            }
            c.moveToNext();
        }
        c.close();

        args = new ContentValues();
        args.put("RecordType", sr.getRecordType().toString());
        args.put("Type", sr.getType().toString());
        args.put("ShareId", sr.getShareId());
        args.put("DeviceId", sr.getDeviceId());
        args.put("DeviceName", sr.getDeviceName());
        args.put("Time", sr.getTime());
        args.put("FileType", fileType);
        args.put("Status", sr.getStatus().toString());

        // Only ITEM rows get MimeType and ThumbnailUrl. COLLECTION rows leave them null, and any
        // other record type stores just the common columns.
        switch (sr.getRecordType()) {
            case ITEM:
                // set item thumbnail and name
                args.put("FileName", sr.getItem().getName());

                args.put("Item", sr.getItem().toString());

                args.put("MimeType", sr.getItem().getContentType().toString());
                args.put("ThumbnailUrl", sr.getItem().getThumbnailPath());
                args.put("Size", sr.getItem().getSize());
                args.put("Path", sr.getItem().getFilePath());
                break;
            case COLLECTION:
                // set collection name
                args.put("FileName", sr.getCollection().getName());
                args.put("Item", sr.getCollection().toString());
                args.put("Size", sr.getCollection().getSize());
                args.put("Path", sr.getCollection().getPath());
                break;
            default:
                break;
        }
        // Returns the new row id from insert, which is -1 if the insert fails.
        return db.insert(TABLE_NAME, null, args);
    }

    public int deleteData(long id) {
        Cursor dbCursor = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
        // If any row exists, the given id is replaced by the _ID of the first row the query
        // returns, which is column 0 in the schema. The argument is used only when the table is
        // empty.
        if (!dbCursor.moveToFirst()) {
            Log.d("ShareRim", "query no history");
        } else {
            // if a record exists, take the id of the first one
            id =  Long.valueOf(dbCursor.getString(0));
        }
        return db.delete(TABLE_NAME, "_ID=" + id, null);
    }

    public Cursor getAll() {
        // The caller gets an open cursor over all columns and must close it.
        return db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
    }

    public void updateHistory(ShareRecord sr) {
        // Matches on ShareId, so every row with that id is changed. ITEM rows also get a trimmed
        // thumbnail path, while COLLECTION rows get only status and path.
        switch (sr.getRecordType()) {

            case ITEM:
                db.execSQL("update " + TABLE_NAME + " set Status=?, " +
                        "ThumbnailUrl=?, " +
                        "Path=?" +
                        " where ShareId=?",
                        new String[] {
                        sr.getStatus().toString(),
                        sr.getItem().getThumbnailPath().trim(),
                        sr.getItem().getFilePath(),
                        sr.getShareId()});
                break;
            case COLLECTION:
                db.execSQL("update " + TABLE_NAME + " set Status=?, " +
                        "Path=?" +
                        " where ShareId=?",
                        new String[] {
                        sr.getStatus().toString(),
                        sr.getCollection().getPath(),
                        sr.getShareId()});
                break;
            default:
                break;
        }

    }

}
