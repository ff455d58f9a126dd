package com.teltario.sharerim;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared steps of the picker tests: real files, media rows, waiting for loaders. */
public final class PickTestSupport {

    /** Runs the main looper until the condition holds; loaders and select tasks finish on other threads. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    public static File file(File dir, String name) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(name.getBytes());
        }
        return f;
    }

    /** Adds a row for a real file to the media store table at tableUri and returns the row's Uri. */
    public static Uri addMedia(Uri tableUri, File f, String mime, String bucketId, long date) {
        ContentValues v = new ContentValues();
        String name = f.getName();
        v.put("title", name.substring(0, name.lastIndexOf('.')));
        v.put("_display_name", name);
        v.put("_data", f.getAbsolutePath());
        v.put("mime_type", mime);
        v.put("date_modified", date);
        v.put("_size", f.length());
        v.put("album", "");
        v.put("artist", "");
        v.put("duration", 1000);
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", f.getParentFile().getName());
        return RuntimeEnvironment.getApplication().getContentResolver().insert(tableUri, v);
    }

    /** Whether a shown TextView under the view contains the text. */
    public static boolean shows(View v, String text) {
        for (String shown : texts(v)) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of all shown TextViews under a view. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
