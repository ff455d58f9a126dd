/*
 * Prepares the folder where received files are saved, and finds a writable removable storage
 * directory. The constructor reads the save location and the preferSDCard flag from the
 * ShareRIMPrefsFile preferences. It then treats the location either as a document tree URI, kept
 * in rootUri, or as a file-system path, kept in rootPath. Either way it makes sure the .tmp and
 * .thumbnails subfolders exist and then clears .tmp. rootUri and rootPath are static, so each
 * construction overwrites what earlier ones set, and resolvePath and getRootUri read whatever the
 * latest constructor stored.
 */
package com.teltario.sharerim.Receive;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.teltario.sharerim.GlobalVariable;
import com.teltario.sharerim.Utils.FileUtils;
import com.teltario.sharerim.storage.DocumentFileWrapper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class StoragePaths {
    private static Uri rootUri = null;
    private static String rootPath = null;

    private Context mContext;

    public StoragePaths(Context context) {
        this.mContext = context;
        SharedPreferences mSp =
                context.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE);
        String saveLocation = mSp.getString("save.location", GlobalVariable.DEFAULT_SAVE_LOCATION);

        boolean saveToSDCard = mSp.getBoolean("preferSDCard",false);
        /*create directories*/
        if (saveToSDCard) {
            Uri uri = Uri.parse(saveLocation);
            DocumentFileWrapper parent =
                    DocumentFileWrapper.fromTreeUri(this.mContext, uri);
            // rootUri is stored before the null check, so getRootUri returns this URI even when
            // the tree could not be opened.
            rootUri = uri;
            // A tree that is gone (card removed, grant revoked) leaves nothing to prepare.
            if (parent == null) {
                return;
            }
            // findFile may return null or an entry that no longer exists; in either case a new
            // .tmp directory is made.
            DocumentFileWrapper tmp = parent.findFile(".tmp");
            if (tmp == null || !tmp.exists()) {
                tmp = parent.createDirectory(".tmp");
            }
            DocumentFileWrapper thumbnails = parent.findFile(".thumbnails");
            DocumentFileWrapper cleared = tmp;
            if (thumbnails == null || !thumbnails.exists()) {
                parent.createDirectory(".thumbnails");
            }
            // Only .tmp is cleared on each construction; .thumbnails keeps its contents.
            FileUtils.clearDirectory(cleared);
        } else {
            // The non-SD branch is the only place rootPath is set, and the path is made absolute
            // before resolvePath builds on it.
            rootPath = new File(saveLocation).getAbsolutePath();
            File tmp = new File(rootPath, ".tmp");
            if (!tmp.exists()) {
                tmp.mkdirs();
            }
            File thumbnails = new File(rootPath, ".thumbnails");
            if (!thumbnails.exists()) {
                thumbnails.mkdirs();
            }
            FileUtils.deleteRecursively(tmp);
        }
    }


    /**
     * Joins with a single slash and does no normalising: rootPath "/a/b" and "c.jpg" give
     * "/a/b/c.jpg", and a relativePath that starts with "/" gives a double slash.
     */
    public static String resolvePath(String relativePath) {
        return rootPath + "/" + relativePath;
    }

    /**
     * Reads /proc/mounts, whose lines are space-separated with the mount point in the second
     * field. It skips lines whose first field is tmpfs and keeps only mount points this process
     * can both read and write. Any exception is printed and the entries gathered so far are
     * returned, so the list may be partial or empty.
     */
    private static ArrayList<String> getMountPoints() {
        final ArrayList<String> ret_mount_list = new ArrayList<>();
        try {
            FileInputStream fs = new FileInputStream("/proc/mounts");
            DataInputStream is = new DataInputStream(fs);
            BufferedReader dis = new BufferedReader(new InputStreamReader(is));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = dis.readLine()) != null) {
                result.append(line);
                String[] line_split = line.split(" ");
                if (line_split.length > 2) {
                    if (line_split[0].compareToIgnoreCase("tmpfs") != 0) {
                        File f = new File(line_split[1]);
                        if (f.canRead() && f.canWrite()) {
                            ret_mount_list.add(line_split[1]);
                        }
                    }
                }
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret_mount_list;
    }

    public static Uri getRootUri() {
        return rootUri;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static File findSdCardDir(Context context) {
        String extSdCardPath = null;
        File sdCardDir;

        File sd_dir = Environment.getExternalStorageDirectory();

        // On KitKat and later, the app-specific directory on each storage volume is checked. A
        // writable one outside the primary external storage counts as removable, and when several
        // qualify the last one in the array wins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] files = context.getExternalFilesDirs(null);
            for (File f : files) {
                if (f != null && !f.getAbsolutePath().startsWith(sd_dir.getAbsolutePath())) {
                    if (f.canWrite()) {
                        extSdCardPath = f.getAbsolutePath();
                    }
                }
            }
        } else {
            final ArrayList<String> mountList = getMountPoints();

            ArrayList<File> external_dirs = null;
			/* Skip emulated storage mount points */
            for (int i = 0; i < mountList.size(); i++) {
                if (!mountList.get(i).contains("emulated")) {
                    String f = mountList.get(i);
                    if (external_dirs == null)
                        external_dirs = new ArrayList<>();
                    external_dirs.add(new File(mountList.get(i)));
                }
            }
            // Applies the same prefix and writability test as the newer branch, this time to the
            // non-emulated mount points; again the last match wins.
            if (external_dirs != null && external_dirs.size() > 0) {
                File[] f_dirs_list = new File[external_dirs.size()];
                f_dirs_list = external_dirs.toArray(f_dirs_list);
                for (File f : f_dirs_list) {
                    if (f != null && !f.getAbsolutePath().startsWith(sd_dir.getAbsolutePath())) {
                        if (f.canWrite()) {
                            extSdCardPath = f.getAbsolutePath();
                        }
                    }
                }
            }
        }

        // Gives null when no candidate passed the tests.
        if (null != extSdCardPath) {
            sdCardDir = new File(extSdCardPath);
        } else {
            sdCardDir = null;
        }

        return sdCardDir;
    }

}
