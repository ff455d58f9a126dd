package com.teltario.sharerim.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.teltario.sharerim.DataStructure.ConstantValue;

import java.io.File;

/**
 * Thumbnails for the pickers, the transfer records and the history list, loaded by UIL's
 * ImageLoader through ShareLinkImageDownloader.
 */
public final class ThumbnailUtils {

    /**
     * Bitmap format of every thumbnail (the display options' bitmapConfig).
     */
    public static final Bitmap.Config displayConfig = Bitmap.Config.RGB_565;
    public static final Bitmap.Config displayOption = displayConfig;
    public static final Bitmap.Config thumbnailOption = displayConfig;

    /**
     * Scheme of the URIs whose authority is a MIME type; ShareLinkImageDownloader answers them
     * with the icon of the app that views that type.
     */
    private static final String MIME_SCHEME = "mimeicon";

    /**
     * Sets up the ImageLoader once; later calls do nothing.
     */
    public static synchronized void init(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            Context app = context.getApplicationContext();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(app)
                    .imageDownloader(new ShareLinkImageDownloader(app))
                    .build();
            imageLoader.init(config);
        }
    }

    public static void initImageLoader(Context context) {
        init(context);
    }

    public static void clearCache() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
        }
    }

    /**
     * URI the ImageLoader shows for an item: images and videos themselves, anything else the icon
     * of the app for its MIME type. uri is a URI (a SAF document when isDocument is set) or a
     * plain path.
     */
    public static String getThumbnailUri(Context context, String uri, ConstantValue.ContentType type,
            boolean isDocument) {
        if (uri == null) {
            return null;
        }
        Uri parsed = Uri.parse(uri);
        if (!isDocument && parsed.getScheme() == null) {
            parsed = Uri.fromFile(new File(uri));
        }
        if (type == ConstantValue.ContentType.TYPE_IMAGE || type == ConstantValue.ContentType.TYPE_VIDEO) {
            return parsed.toString();
        }
        String mime = null;
        if (type == ConstantValue.ContentType.TYPE_FOLDER) {
            mime = "application/com.teltario.sharelink.folder";
        } else if (type == ConstantValue.ContentType.TYPE_APK) {
            mime = "application/vnd.android.package-archive";
        } else if ("content".equals(parsed.getScheme())) {
            mime = context.getContentResolver().getType(parsed);
        }
        if (mime == null) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(parsed.toString());
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase());
        }
        if (mime == null) {
            mime = "application/octet-stream";
        }
        return MIME_SCHEME + "://" + Uri.encode(mime);
    }

    /**
     * A frame of the video file; null when it cannot be decoded.
     */
    public static Bitmap getVideoFrame(String path) {
        return android.media.ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
