package com.teltario.sharerim.Utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.teltario.sharerim.storage.DocumentFileWrapper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether a save location needs Storage Access Framework grants and stores the chosen
 * location in "ShareRIMPrefsFile".
 */
public final class SafStorageHelper {

    public static SafStorageHelper instance = null;

    /**
     * Evaluated once at class load, so a later mount does not change it.
     */
    public static final boolean hasRemovableStorage = new File("/Removable").exists();
    /**
     * When set, the environment variables override the default paths. They are read once at class
     * load.
     */
    public static final File externalStorageDir = getEnvOrDefault("EPAD_EXTERNAL_STORAGE", "/Removable");
    public static final File internalStorageDir = getEnvOrDefault("EPAD_INTERNAL_STORAGE", "/sdcard");
    public static final File storageDir = getEnvOrDefault("EPAD_EXTERNAL_STORAGE", "/storage");

    private static boolean initialized = false;
    private Context mContext = null;
    private int cachedFlags = -1;
    private ParcelFileDescriptor parcelFd = null;

    private SafStorageHelper(Context context) {
        mContext = context;
    }

    /**
     * get the root path in the path, this only valid for saf action.
     *
     * @param shareLinkLocalPath full path
     * @return the third segment of the path
     */
    public static String getRootPath(final String shareLinkLocalPath) {
        // "/storage/sdcard1/DCIM" splits to "", "storage", "sdcard1", "DCIM", so index 2 is
        // "sdcard1". A path with fewer than three parts, like "/storage", throws
        // ArrayIndexOutOfBoundsException.
        final String rootPath = shareLinkLocalPath.split("/")[2];
        Log.d("SAF","getRootPathFromFullPath rootPath=="+rootPath+", fullpath = " + shareLinkLocalPath);
        return rootPath;
    }

    /**
     * Returns the mount points this process can both read and write, skipping lines whose device
     * field is tmpfs. A read error is logged, and the roots found so far are returned, possibly
     * none.
     */
    private static String[] getMountedWritableRoots ()
    {
        ArrayList<String> ret = new ArrayList<String>();
        try
        {
            FileInputStream fstream = new FileInputStream("/proc/mounts");
            DataInputStream in = new DataInputStream (fstream);
            BufferedReader br = new BufferedReader (new InputStreamReader(in));
            String strLine;
            StringBuilder sb = new StringBuilder ();
            while ((strLine = br.readLine()) != null)
            {
                sb.append (strLine);
                // Each line is "device mountpoint fstype options ...", so index 0 is the device
                // and index 1 the mount point.
                String[] mountLine = strLine.split (" ");
                if (mountLine.length > 2 && mountLine[0].compareToIgnoreCase ("tmpfs") != 0)
                {
                    File f = new File (mountLine[1]);
                    if (f.canRead() && f.canWrite())
                        ret.add (mountLine[1]);
                }
            }
            in.close ();
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }

        String[] strRoots = new String[ret.size()];

        return ret.toArray (strRoots);
    }

    private static File getEnvOrDefault(final String envVariable, final String defaultPath) {
        final String envPath = System.getenv(envVariable);
        return envPath == null ? new File(defaultPath) : new File(envPath);
    }

    /**
     * The first context passed is kept. Later calls return the same instance and ignore their
     * argument.
     */
    public static SafStorageHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SafStorageHelper(context);
        }
        return instance;
    }

    /**
     * True until markSdPermissionAsked has run, including on first launch when the key is absent.
     */
    public static boolean shouldAskSdPermission(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "ShareRIMPrefsFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("com.teltario.sharerim.first.sd.permission", true);
    }

    public static void markSdPermissionAsked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "ShareRIMPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("com.teltario.sharerim.first.sd.permission", false);
        // commit writes synchronously, so shouldAskSdPermission sees false right after.
        ed.commit();
    }

    /**
     * check the path after user choose Save in SD Card radio button and user click save button,
     * evaluate we need request Saf or the current sd card path can write files
     *
     * @param save_location_visiblepath path chosen by the user
     * @return true if no SAF permission is found for the path
     */
    public boolean needsSafDialog(final String save_location_visiblepath) {
        boolean isNeedToShowSafDialog = true;

        // Any resolved URI yields false, even when the probe file below cannot be created. The
        // location is stored only when the probe succeeds.
        final Uri exportUri = this.resolveSafUri(save_location_visiblepath,
                SafStorageHelper.getRootPath(save_location_visiblepath));
        if (exportUri == null) {
            Log.d("SAF","==isNeedToShowSafDialog=true");
        } else {
            final DocumentFileWrapper rootFolder = DocumentFileWrapper.fromDocumentUri(mContext, exportUri);
            if (rootFolder != null && rootFolder.isDirectory()) {
                // Creating and then deleting a file shows the grant allows writes, not just reads.
                final DocumentFileWrapper testFile = rootFolder.createFile("*/*", "shareLinkTempTestFile");
                if (testFile != null && testFile.exists()) {
                    testFile.delete();

                    final SharedPreferences.Editor editor = mContext.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE).edit();
                    // Stores the document URI as the location and the user-facing path separately,
                    // with preferSDCard set to true.
                    editor.putString("save.location", exportUri.toString());
                    editor.putString("save.location.visiblepath", save_location_visiblepath);
                    editor.putBoolean("preferSDCard", true);
                    editor.commit();
                } else {
                    Log.e("SAF", "updateSaveLocation: testFile null or not exist.");
                }
            } else {
                Log.e("SAF", "updateSaveLocation: rootFolder null or not directory.");
            }
            isNeedToShowSafDialog = false;
        }
        return isNeedToShowSafDialog;
    }

    /**
     * save the path as save location if it is a writable directory
     *
     * @param save_location_visiblepath path chosen by the user
     * @return true if the location was saved
     */
    public boolean saveDirectoryLocation(final String save_location_visiblepath) {
        boolean result = false;

        final File path = new File(save_location_visiblepath);
        // The path is stored only when it exists, is a directory and is writable. Nothing is
        // stored otherwise.
        boolean isPathWritable = path.exists() && path.canWrite() && path.isDirectory();
        if (isPathWritable) {
            final SharedPreferences.Editor editor = mContext.getSharedPreferences("ShareRIMPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putString("save.location", save_location_visiblepath);
            editor.putString("save.location.visiblepath", save_location_visiblepath);
            // Here save.location holds a plain path and preferSDCard is false. needsSafDialog
            // stores a URI with true.
            editor.putBoolean("preferSDCard", false);
            editor.commit();
            result = true;
        }
        return result;
    }

    /**
     * if Android is 5.0 or later and the path is in sd card path, we still need request Saf
     *
     * @param save_location_visiblepath path to check
     * @return true if writing to the path needs SAF
     */
    public boolean needsSafWrite(final String save_location_visiblepath) {
        boolean isNeedToWriteSdBySaf = false;

        // Before Lollipop this always returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isNeedToWriteSdBySaf = this.isInsideSdRoot(save_location_visiblepath);
            if (isNeedToWriteSdBySaf) {
                Log.d("SAF","==isNeedToWriteSdBySaf=true");
            }
        }

        return isNeedToWriteSdBySaf;
    }

    /**
     * checks whether the path lies under a writable mount point outside /storage/emulated
     *
     * @param path path to check
     * @return true if a matching mount point is found
     */
    public boolean isInsideSdRoot(final String path) {
        boolean foundMatch = false;

        final String[] rootsNeedingSaf = getMountedWritableRoots();

        // Roots under /storage/emulated are skipped, so paths on emulated internal storage never
        // match.
        for (String root : rootsNeedingSaf) {
            if (!root.startsWith("/storage/emulated"))
            {
                // Plain string prefix test against each remaining root.
                if (path.startsWith(root)) {
                    foundMatch = true;
                    break;
                }
            }
        }

        return foundMatch;
    }

    /**
     * opens an output stream for writing to the given document.
     *
     * @param docFile document to write
     * @return the stream, or null on failure
     */
    public FileOutputStream openOutputStream(final DocumentFileWrapper docFile) {
        FileOutputStream result = null;
        try {
            // Any earlier descriptor is closed and dropped from the field. The new one is kept in
            // parcelFd until the next call.
            if (parcelFd != null) {
                try {
                    parcelFd.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                parcelFd = null;
            }

            // Opens in "w" mode. Any failure, including a SecurityException from a missing grant,
            // is logged and null is returned.
            parcelFd = this.mContext.getContentResolver().openFileDescriptor(docFile.getUri(), "w");
            result = new FileOutputStream(parcelFd.getFileDescriptor());
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final SecurityException e) {
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * True only when the brand property matches, this package is installed as a system app, and
     * the caller holds WRITE_MEDIA_STORAGE.
     */
    public boolean hasAsusMediaAccess() {
        boolean result = true;

        boolean isAsusBrand = false;
        try {
            // The getprop output ends with a newline, which contains() tolerates, and case is
            // ignored. An IOException leaves the brand check false.
            final Process process = Runtime.getRuntime().exec("getprop ro.product.brand");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final char[] buffer = new char[4096];
            final StringBuilder output = new StringBuilder();
            int read;
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }

            reader.close();
            final String manufacturer = output.toString();

            isAsusBrand = !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().contains("asus");
        } catch (final IOException e) {
            e.printStackTrace();
        }

        // a non-system install of this package does not count
        final PackageManager pm = mContext.getPackageManager();
        final List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);

        for (final ApplicationInfo item : apps) {
            if (item.packageName.compareToIgnoreCase("com.teltario.sharerim") == 0) {
                // Bit test: an install lacking FLAG_SYSTEM clears the result. If the package is
                // not listed at all, the brand result stands.
                if ((item.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                    isAsusBrand = false;
                }
                break;
            }
        }

        if (isAsusBrand) {
            final int res = mContext.checkCallingPermission("android.permission.WRITE_MEDIA_STORAGE");
            if (res != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * api19++ check path and check if the permission is obtained to access the SD.
     *
     * @param shareLinkLocalPath path under sd card
     * @param rootPath root segment of the path
     * @return uri of the file under SD, if no SAF right, return null;
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public Uri resolveSafUri(final String shareLinkLocalPath, final String rootPath) {
        Uri resultUri = null;
        DocumentFileWrapper file = null;
        Log.d("SAF","checkPermissionIsObtained, rootPath = " + rootPath);
        // A null rootPath returns null without looking at the grants.
        if (rootPath != null) {
            final File rootFile = new File(rootPath);
            // Only the last name of rootPath is compared with each granted tree's name.
            final String rootFileName = rootFile.getName();

            final List<UriPermission> perList = mContext.getContentResolver().getPersistedUriPermissions();
            // find the current obtained volume permission
            if (perList != null && perList.size() > 0) {
                DocumentFileWrapper rootDir;
                // A grant whose tree cannot be read throws IllegalArgumentException, which is
                // logged and skipped.
                for (final UriPermission permission : perList) {
                    try {
                        rootDir = DocumentFileWrapper.fromTreeUri(mContext, permission.getUri());
                        Log.d("SAF","checkPermissionIsObtained, rootDir name = " + rootDir.getName() + ", rootFileName = " + rootFileName);
                        if (rootDir.getName() != null && rootDir.getName().equals(rootFileName)) {
                            final Uri treeUri = permission.getUri();
                            file = DocumentFileWrapper.fromTreeUri(mContext, treeUri);
                            if (file != null && file.exists()) {
                                // Parts from index 3 on are walked below the granted tree. For
                                // "/storage/sdcard1/DCIM/a" that is "DCIM", then "a", and any
                                // missing part returns null.
                                final String[] pathArray = shareLinkLocalPath.split("/");
                                for (int i = 3; i < pathArray.length; i++) {
                                    file = file.findFile(pathArray[i]);
                                    if (file == null || !file.exists()) {
                                        return null; // means here did not match.
                                    }
                                }
                                break;
                            }
                            // The first grant with a matching name decides. If its tree does not
                            // exist, the result is null and no other grant is tried.
                            return null;
                        }
                    } catch (final IllegalArgumentException e) {
                        Log.d("SAF","====e====" + e);
                    }
                }
            } else {
                Log.d("SAF","====no permission====");
            }
            if (file != null) {
                resultUri = file.getUri();
            }
        }
        return resultUri;
    }

}
