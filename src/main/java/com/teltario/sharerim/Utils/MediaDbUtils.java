/*
 * Reads the device media store for audio, image and video items and turns its rows into FileInfo
 * objects. Callers pass numeric type codes: 10, 20 and 30 pick audio, image and video lists for
 * queryMediaList, while 21 and 31 pick image and video folders for queryBucketList and
 * buildBucketItem. The query methods return cursors already moved to their first row, sorted
 * newest modification first. The item builders and buildBucketItem read the cursor's current row,
 * so callers position the cursor before each call. readRowOnMainThread lets another thread read
 * one row from a cursor that the main thread also uses.
 */
package com.teltario.sharerim.Utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.teltario.sharerim.DataStructure.FileInfo;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class MediaDbUtils {

    public static Cursor queryMediaList(Context context, int type, String path) {
        Cursor cursor = null;
        Uri uri;
        String projection[];
        switch (type) {
            // The type codes are fixed here: 10 is audio, 20 is images and 30 is video. Any other
            // value logs an error and returns null.
            case 10:
                uri = Audio.Media.EXTERNAL_CONTENT_URI;
                projection = PROJECTION_AUDIO;
                break;
            case 20:
                uri = Images.Media.EXTERNAL_CONTENT_URI;
                projection = PROJECTION_IMAGE;
                break;
            case 30:
                uri = Video.Media.EXTERNAL_CONTENT_URI;
                projection = PROJECTION_VIDEO;
                break;
            default:
                Log.e("DBUtils", "switch pickerType ERROR !!!");
                return cursor;
        }

        // path is passed as the selection clause, not as a file path, so null selects every row of
        // the chosen table. No selection arguments are bound.
        cursor = context.getContentResolver().query(uri, projection, path, null,
                DEFAULT_ORDER_DATE);
        if (cursor != null) {
            // Moved to the first row so a caller can read it at once. On an empty result
            // moveToFirst fails, and the cursor is still returned with a count of 0.
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Builds an audio FileInfo from the cursor's current row. The row needs the PROJECTION_AUDIO
     * columns, and getColumnIndexOrThrow throws IllegalArgumentException for any column that is
     * missing.
     */
    public static FileInfo audioItemFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int mediaIdColumn = cursor.getColumnIndexOrThrow(Audio.Media._ID);
        cursor.getColumnIndexOrThrow(Audio.Media.TITLE);
        int displayNameColumn = cursor.getColumnIndexOrThrow(Audio.Media.DISPLAY_NAME);
        int pathColumn = cursor.getColumnIndexOrThrow(Audio.Media.DATA);
        int albumColumn = cursor.getColumnIndexOrThrow(Audio.Media.ALBUM);
        int artistColumn = cursor.getColumnIndexOrThrow(Audio.Media.ARTIST);
        int durationColumn = cursor.getColumnIndexOrThrow(Audio.Media.DURATION);
        int mimeTypeColumn = cursor.getColumnIndexOrThrow(Audio.Media.MIME_TYPE);
        int dateAddedColumn = cursor.getColumnIndexOrThrow(Audio.Media.DATE_MODIFIED);
        int sizeColumn = cursor.getColumnIndexOrThrow(Audio.Media.SIZE);
  
        FileInfo item = new FileInfo();
        item.setId(cursor.getLong(mediaIdColumn));
        item.setType(1);
        String fileName = cursor.getString(displayNameColumn);
        if (fileName != null) {
            // The name is cut at its first dot, so "live.set.mp3" becomes "live" and ".mp3" gives
            // an empty name. A name made only of dots splits into an empty array, so the full name
            // is kept.
            String[] str = fileName.split("\\.");
            if (str.length != 0) {
                item.setFileName(str[0]);
            } else {
                item.setFileName(fileName);
            }
        } else {
            Log.e("DBUtils","Audio file display name null");
            item.setFileName("");
        }
        item.setUri(ContentUris.withAppendedId(
                Audio.Media.EXTERNAL_CONTENT_URI, cursor.getInt(mediaIdColumn)));
        item.setAlbum(cursor.getString(albumColumn));
        item.setArtist(cursor.getString(artistColumn));
        // Duration is stored in whole seconds and truncated, so 215900 ms gives 215.
        item.setDuration((int) (cursor.getLong(durationColumn) / 1000));
        item.setPath(cursor.getString(pathColumn));
        // The parent id field receives the MIME type string, and the date-added field below
        // receives the modification time.
        item.setParentId(cursor.getString(mimeTypeColumn));
        item.setDateAdded(cursor.getLong(dateAddedColumn));
        item.setSize(cursor.getLong(sizeColumn));
        return item;
    }

    /**
     * Returns one row per image folder (type 21) or video folder (type 31), holding the id and
     * path of the folder's newest item. Returns null for any other type or when the query fails.
     */
    public static Cursor queryBucketList(Context context, int type) {
        Cursor cursor = null;

        String projection[] = PROJECTION_BUCKET;
        Uri uri1;
        switch (type) {
            case 21:
                uri1 = Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case 31:
                uri1 = Video.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                Log.e("DBUtils", "switch pickerType ERROR !!!");
                return cursor;
        }

        // Rows come newest first, and the first row seen for each bucket name and id pair is
        // kept, giving one row per bucket. The image column names also match the video table.
        Cursor all = context.getContentResolver().query(uri1, projection, null, null, DEFAULT_ORDER_DATE);
        if (all == null) {
            return cursor;
        }
        // The MatrixCursor reuses PROJECTION_BUCKET, so the values in addRow must follow its
        // order: id, folder name, bucket id, path.
        MatrixCursor buckets = new MatrixCursor(projection);
        HashSet<String> seen = new HashSet<>();
        try {
            int idColumn = all.getColumnIndexOrThrow(Images.Media._ID);
            int nameColumn = all.getColumnIndexOrThrow(Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int bucketIdColumn = all.getColumnIndexOrThrow(Images.ImageColumns.BUCKET_ID);
            int dataColumn = all.getColumnIndexOrThrow(Images.ImageColumns.DATA);
            while (all.moveToNext()) {
                String name = all.getString(nameColumn);
                String bucketId = all.getString(bucketIdColumn);
                // The key joins bucket id and name, so two folders that share a name but not an id
                // each get a row.
                if (seen.add(bucketId + "/" + name)) {
                    buckets.addRow(new Object[]{all.getLong(idColumn), name, bucketId, all.getString(dataColumn)});
                }
            }
        } finally {
            // The source cursor is closed even when a column lookup throws. The caller owns the
            // returned cursor and must close it.
            all.close();
        }
        cursor = buckets;
        // Leaves the result on its first row. With no media rows the cursor is empty and this move
        // fails.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Images have no album, artist or length, so those fields get empty strings and 0. The name
     * comes from TITLE, not the display name.
     */
    public static FileInfo imageItemFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        int mediaIdColumn = cursor.getColumnIndexOrThrow(Images.Media._ID);
        int titleColumn = cursor.getColumnIndexOrThrow(Images.Media.TITLE);
        int pathColumn = cursor.getColumnIndexOrThrow(Images.Media.DATA);
        int mimeTypeColumn = cursor.getColumnIndexOrThrow(Images.Media.MIME_TYPE);

        int dateAddedColumn = cursor.getColumnIndexOrThrow(Images.Media.DATE_MODIFIED);
        int sizeColumn = cursor.getColumnIndexOrThrow(Images.Media.SIZE);

        FileInfo item = new FileInfo();
        item.setId(cursor.getLong(mediaIdColumn));
        item.setType(1);
        item.setFileName(cursor.getString(titleColumn));
        int id = cursor.getInt(mediaIdColumn);
        item.setUri(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id));
        item.setAlbum("");
        item.setArtist("");
        item.setDuration(0);

        item.setPath(cursor.getString(pathColumn));
        item.setParentId(cursor.getString(mimeTypeColumn));
        item.setDateAdded(cursor.getLong(dateAddedColumn));
        item.setSize(cursor.getLong(sizeColumn));
        return item;
    }

    /**
     * Turns the current row of a queryBucketList cursor into a folder item. The display name comes
     * from the bucket name, the path and file URI come from the newest item, and the number of
     * items in the folder is stored as flags. type must match the one used for the cursor, 21 or
     * 31; any other value returns the item without a count, and a null cursor gives null.
     */
    public static FileInfo buildBucketItem(Cursor cursor, Context context, int type) {

        FileInfo item = null;

        if (cursor != null) {
            int idColumn = cursor.getColumnIndexOrThrow(Images.Media._ID);
            int folderColumn = cursor.getColumnIndexOrThrow(Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int folderBucketIdColumn = cursor.getColumnIndexOrThrow(Images.ImageColumns.BUCKET_ID);
            int bucketPathColumn = cursor.getColumnIndexOrThrow(Images.ImageColumns.DATA);

            item = new FileInfo();

            long _id = cursor.getLong(idColumn);
            item.setId(_id);
            String name = cursor.getString(folderColumn);
            item.setDisplayName(name);

            String data = cursor.getString(bucketPathColumn);
            item.setPath(data);
            // This is a file URI built from the path, not a content URI, so it points at the
            // newest item's file.
            Uri uri = Uri.fromFile(new File(item.getPath()));
            item.setUri(uri);

            /* get the count of files in the folder */
            String bucketid = cursor.getString(folderBucketIdColumn);
            String projection[] = PROJECTION_BUCKET;
            String clause;
            Uri uri1;
            switch (type) {
                case 21:
                    uri1 = Images.Media.EXTERNAL_CONTENT_URI;
                    // The bucket id is quoted into the clause as a string literal. The count query
                    // reuses the bucket projection, but only getCount is read from it.
                    clause = Images.ImageColumns.BUCKET_ID + "=" + "'" + bucketid + "' ";
                    break;
                case 31:
                    uri1 = Video.Media.EXTERNAL_CONTENT_URI;
                    clause = Video.VideoColumns.BUCKET_ID + "=" + "'" + bucketid + "' ";
                    break;
                default:
                    return item;
            }

            Cursor temp = context.getContentResolver().query(uri1, projection, clause, null, DEFAULT_ORDER_DATE);

            if (temp != null) {
                int count = temp.getCount();
                // Flags hold the item count. If the count query returns null, flags are not set.
                item.setFlags(count);
                temp.close();
            }
        }
        return item;
    }


    /**
     * Works like the audio builder, except that the name is TITLE as stored, with no cutting at
     * dots. Duration is again truncated to seconds.
     */
    public static FileInfo videoItemFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int mediaIdColumn = cursor.getColumnIndexOrThrow(Video.Media._ID);
        int titleColumn = cursor.getColumnIndexOrThrow(Video.Media.TITLE);
        int albumColumn = cursor.getColumnIndexOrThrow(Video.Media.ALBUM);
        int artistColumn = cursor.getColumnIndexOrThrow(Video.Media.ARTIST);
        int durationColumn = cursor.getColumnIndexOrThrow(Video.Media.DURATION);
        int pathColumn = cursor.getColumnIndexOrThrow(Video.Media.DATA);
        int mimeTypeColumn = cursor.getColumnIndexOrThrow(Video.Media.MIME_TYPE);

        int dateAddedColumn = cursor.getColumnIndexOrThrow(Video.Media.DATE_MODIFIED);
        int sizeColumn = cursor.getColumnIndexOrThrow(Video.Media.SIZE);

        FileInfo item = new FileInfo();
        item.setId(cursor.getLong(mediaIdColumn));
        item.setType(1);
        item.setFileName(cursor.getString(titleColumn));
        int id = cursor.getInt(mediaIdColumn);
        item.setUri(ContentUris.withAppendedId(Video.Media.EXTERNAL_CONTENT_URI, id));
        item.setAlbum(cursor.getString(albumColumn));
        item.setArtist(cursor.getString(artistColumn));
        item.setDuration((int) (cursor.getLong(durationColumn) / 1000));

        item.setPath(cursor.getString(pathColumn));
        item.setParentId(cursor.getString(mimeTypeColumn));
        item.setDateAdded(cursor.getLong(dateAddedColumn));
        item.setSize(cursor.getLong(sizeColumn));
        return item;
    }


    /**
     * Columns for queryMediaList type 10. audioItemFromCursor looks up each of them by name.
     */
    private static final String[] PROJECTION_AUDIO = new String[]{
            Audio.Media._ID,
            Audio.Media.TITLE,
            Audio.Media.DISPLAY_NAME,
            Audio.Media.DATA,
            Audio.Media.ALBUM,
            Audio.Media.ARTIST,
            Audio.Media.DURATION,
            Audio.Media.MIME_TYPE,
            Audio.Media.DATE_MODIFIED,
            Audio.Media.SIZE,
    };

    /**
     * Image columns for type 20, read by imageItemFromCursor.
     */
    private static final String[] PROJECTION_IMAGE = new String[]{
            Images.Media._ID,
            Images.Media.TITLE,
            Images.Media.DATA,
            Images.Media.MIME_TYPE,
            Images.Media.DATE_MODIFIED,
            Images.Media.SIZE,
    };


    /**
     * Shared by queryBucketList, its MatrixCursor and the count query in buildBucketItem. The
     * image column names are used for the video table too.
     */
    private static final String[] PROJECTION_BUCKET = new String[]{
            Images.Media._ID,
            Images.Media.BUCKET_DISPLAY_NAME,
            Images.Media.BUCKET_ID,
            Images.Media.DATA,
    };

    /**
     * Video columns for type 30, read by videoItemFromCursor.
     */
    private static String[] PROJECTION_VIDEO = new String[]{
            Video.Media._ID,
            Video.Media.TITLE,
            Video.Media.DATA,
            Video.Media.ALBUM,
            Video.Media.ARTIST,
            Video.Media.DURATION,
            Video.Media.MIME_TYPE,
            Video.Media.DATE_MODIFIED,
            Video.Media.SIZE,
    };

    /**
     * Sorts newest first by modification time. The column named through Video.Media has the same
     * name in the audio and image tables, so one order string serves every query here.
     */
    private static String DEFAULT_ORDER_DATE = Video.Media.DATE_MODIFIED + " DESC";

    /**
     * Runs reader on the main thread with the cursor at position, then puts the cursor's position
     * back: the cursor is shared with an adapter that draws from it there.
     */
    public static <T> T readRowOnMainThread(final Cursor cursor, final int position, final Callable<T> reader) throws Exception {
        FutureTask<T> read = new FutureTask<T>(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // The previous position is saved so the adapter sees its cursor where it left it
                // after the read. If reader throws, this restore is skipped and the cursor stays
                // at position.
                int previous = cursor.getPosition();
                cursor.moveToPosition(position);
                T row = reader.call();
                cursor.moveToPosition(previous);
                return row;
            }
        });
        // Posted rather than run directly, so the cursor moves happen on the main thread, in turn
        // with the adapter's own reads.
        new Handler(Looper.getMainLooper()).post(read);
        // get blocks until the main thread has run the task. It must not be called from the main
        // thread itself, because the queued task could never run there. An exception thrown by
        // reader comes out wrapped in ExecutionException.
        return read.get();
    }
}
