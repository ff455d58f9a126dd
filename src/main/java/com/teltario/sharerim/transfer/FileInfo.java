package com.teltario.sharerim.transfer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.teltario.sharerim.DataStructure.ConstantValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One item to send: its display name, MIME type, length and an open stream of its bytes. A folder
 * has the folder MIME type and no stream. The caller closes the stream.
 */
public final class FileInfo {
    public String name;
    public String mimeType;
    public long length;
    public InputStream stream;

    /**
     * Opens a file: or content: URI. A blank mime is guessed from the name. An item that cannot be
     * opened keeps a null stream.
     */
    public static FileInfo create(Context context, Uri uri, ConstantValue.ContentType type, String mime) {
        FileInfo info = new FileInfo();
        info.mimeType = mime;
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            info.name = file.getName();
            if (file.isDirectory()) {
                info.mimeType = "application/com.teltario.sharelink.folder";
                return info;
            }
            info.length = file.length();
            try {
                info.stream = new FileInputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ContentResolver resolver = context.getContentResolver();
            info.name = uri.getLastPathSegment();
            Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (!cursor.isNull(0)) {
                        info.name = cursor.getString(0);
                    }
                    info.length = cursor.getLong(1);
                }
                cursor.close();
            }
            if (mime == null || mime.length() == 0) {
                info.mimeType = resolver.getType(uri);
            }
            try {
                info.stream = resolver.openInputStream(uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (info.mimeType == null || info.mimeType.length() == 0) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(info.name));
            info.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            if (info.mimeType == null) {
                info.mimeType = "application/octet-stream";
            }
        }
        return info;
    }
}
