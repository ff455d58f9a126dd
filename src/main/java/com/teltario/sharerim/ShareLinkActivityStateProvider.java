package com.teltario.sharerim;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.net.Uri;
import android.os.Build;

import java.util.Iterator;
import java.util.Map.Entry;

public class ShareLinkActivityStateProvider extends ContentProvider {
    private static UriMatcher _urimatcher = null;
    public static String       _sAuthority;
    public static Uri          baseUri;

    /**
     * The code returned for matched URIs; the matcher's no-match code is -1.
     */
    private final static int preference_id = 1 << 16;
    private final static int error         = -1;

    private static void initUris(Context context) {
        _sAuthority = "sharerimSoftwareAP";
        _urimatcher = new UriMatcher(error);

        _urimatcher.addURI(_sAuthority, "*/*", preference_id);

        // baseUri is public so callers can append key and type segments to it.
        baseUri = Uri.parse("content://" + _sAuthority);
    }

    @Override
    public int delete(Uri uri, String arg1, String[] arg2) {
        // Any matched URI clears every key in the file, not only the one named in the path, and
        // the method returns 0 rather than a count.
        switch (_urimatcher.match(uri)) {
            case preference_id:
                SharedPreferences sharedPrefs = getContext().getSharedPreferences("com.teltario.sharerim",
                        Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.clear();
                editor.apply();
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd." + _sAuthority + ".item";
    }

    @SuppressLint("NewApi")
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (_urimatcher.match(uri)) {
            case preference_id:
                SharedPreferences sharedPrefs = getContext().getSharedPreferences("com.teltario.sharerim",
                        Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Each ContentValues entry becomes one editor call, and a null value removes its
                // key. Any other type, such as byte[] or Short, throws before apply or commit
                // runs, so none of the entries are saved.
                Iterator<Entry<String, Object>> iter = values.valueSet().iterator();

                while (iter.hasNext()) {
                    Entry<String, Object> entry = iter.next();
                    Object value = entry.getValue();
                    String key = entry.getKey();
                    if (value == null) {
                        editor.remove(key);
                    } else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    } else {
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }
                }
                // apply, which exists from API 9 (SDK_INT > 8), writes to disk asynchronously;
                // older versions fall back to the synchronous commit.
                if (Build.VERSION.SDK_INT > 8) {
                    editor.apply();
                } else {
                    editor.commit();
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // The matcher and authority are static, so later provider instances in the same process
        // reuse them instead of rebuilding.
        if (null == _urimatcher) {
            initUris(getContext());
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] arg1, String arg2, String[] arg3,
            String arg4) {
        switch (_urimatcher.match(uri)) {
            case preference_id:
                // For a URI ending in /volume/integer, the key is volume and the type is integer,
                // and the cursor's single column is named volume.
                String key = uri.getPathSegments().get(0);
                String type = uri.getPathSegments().get(1);
                MatrixCursor cursor = new MatrixCursor(new String[] { key });
                SharedPreferences sharedPrefs = getContext().getSharedPreferences("com.teltario.sharerim",
                        Context.MODE_MULTI_PROCESS);
                // A missing key returns a cursor with the column but no rows, and the type segment
                // is not checked in that case. Callers tell missing from present by the row count.
                if (sharedPrefs.contains(key)) {
                    Object value;
                    RowBuilder builder = cursor.newRow();
                    if ("string".equals(type)) {
                        value = sharedPrefs.getString(key, null);
                    } else if ("boolean".equals(type)) {
                        // Cursor columns have no boolean type, so true comes back as 1 and false
                        // as 0.
                        value = sharedPrefs.getBoolean(key, false) ? 1 : 0;
                    } else if ("long".equals(type)) {
                        value = sharedPrefs.getLong(key, 0);
                    } else if ("integer".equals(type)) {
                        value = sharedPrefs.getInt(key, 0);
                    } else if ("float".equals(type)) {
                        value = sharedPrefs.getFloat(key, 0);
                    } else {
                        // An unknown type throws only when the key exists, since this check sits
                        // inside the contains branch.
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }
                    builder.add(value);
                }
                return cursor;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues cv, String arg2, String[] arg3) {
        throw new UnsupportedOperationException();
    }
}
