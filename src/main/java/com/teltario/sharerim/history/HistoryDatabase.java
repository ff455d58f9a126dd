/*
 * Keeps one history row per share item in the historyV2 SQLite table, with the unique ShareId as
 * the key for updates. insertHistory adds or replaces a row, updateHistory rewrites one in place,
 * queryHistory returns all rows, and clearAll empties the table. All four lock the helper
 * instance, so calls through one instance run one at a time.
 */
package com.teltario.sharerim.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltario.sharerim.Records.ShareItem;
import com.teltario.sharerim.Records.ShareItem.ShareItemState;

public final class HistoryDatabase extends SQLiteOpenHelper
{
  /**
   * onUpgrade only acts when moving up to exactly this version.
   */
  private static final int    DATABASE_VERSION = 3;
  /**
   * Time defaults to the insert moment as text with milliseconds, whose string order matches time
   * order, which the sort in queryHistory relies on.
   */
  private static final String TABLE_CREATE     = "CREATE TABLE historyV2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                   + "FileName TEXT, URI TEXT, "
                                                   + "SLType INTEGER DEFAULT 1, "
                                                   + "MimeType TEXT, ShareId TEXT UNIQUE, "
                                                   + "RemoteName TEXT, "
                                                   + "Time DATETIME DEFAULT (STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')), "
                                                   + "Size LONG, TXRX TEXT, "
                                                   + "Status INTEGER DEFAULT " + ShareItemState.CANCELED + ", "
                                                   + "PreferSDCard INTEGER DEFAULT 0"
                                                   + ");";

  public HistoryDatabase(Context context)
  {
    super (context, "historyV2", null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // Fresh installs get the full table with PreferSDCard already present, so onUpgrade does not
    // run for them.
    db.execSQL(TABLE_CREATE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    if (newVersion > oldVersion && newVersion == DATABASE_VERSION)
    {
      // Upgrading from version 1 or 2 runs this same single ALTER.
      db.execSQL("ALTER TABLE historyV2 ADD COLUMN PreferSDCard INTEGER DEFAULT 0");
    }
  }

  /**
   * Returns the new row id, or -1 if the insert fails.
   */
  public final synchronized long insertHistory(ShareItem item, String txrx)
  {
    SQLiteDatabase db = getWritableDatabase();

    ContentValues values = new ContentValues();

    values.put("FileName", item.getName());
    values.put("URI", item.getUriString());
    values.put("SLType", item.getContentType().getValue());
    values.put("MimeType", item.getMimeType());
    values.put("ShareId", item.getId());
    values.put("Size", item.getTotalSize());
    values.put("TXRX", txrx);
    values.put("Status", item.getState().getValue());
    // PreferSDCard is filled from isThumbnail(). Because ShareId is UNIQUE and conflicts replace,
    // inserting an id that is already stored deletes the old row and writes a new one with a new
    // _id and a fresh Time.
    values.put("PreferSDCard", item.isThumbnail() ? 1 : 0);

    // The null here stops the database from inserting a row with NULL
    // for all of the columns, if all of them are NULL.
    return db.insertWithOnConflict("historyV2", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public final synchronized void updateHistory(ShareItem item)
  {
    SQLiteDatabase db = getWritableDatabase();

    ContentValues values = new ContentValues();

    values.put("FileName", item.getName());
    values.put("URI", item.getUriString());
    values.put("SLType", item.getContentType().getValue());
    values.put("MimeType", item.getMimeType());
    // TXRX and Time are left out, so an update keeps the direction and insert time; a ShareId with
    // no row changes nothing.
    values.put("ShareId", item.getId());

    // this is for folder receiving
    if (item.getMimeType().compareTo("application/com.teltario.sharelink.folder") == 0) {
      // For this folder MIME type the Size column holds the base offset instead of the total size.
      values.put("Size", item.getBaseOffset());
    } else {
      values.put("Size", item.getTotalSize());
    }

    values.put("Status", item.getState().getValue());
    values.put("PreferSDCard", item.isThumbnail() ? 1 : 0);

    db.update("historyV2", values, "ShareId = ?", new String[] { item.getId() });
  }

  public final synchronized void clearAll()
  {
    SQLiteDatabase db = getWritableDatabase();
    db.delete("historyV2", null, null);
  }

  public final synchronized Cursor queryHistory()
  {
    // The caller owns the returned cursor and must close it.
    SQLiteDatabase db = getWritableDatabase();

    // all rows and columns, newest first
    return db.query(false, "historyV2", null, null, null, null, null, "Time DESC", null);
  }
}
