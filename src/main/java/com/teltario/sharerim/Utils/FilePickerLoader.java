/*
 * Lists the entries of one folder on a background thread for the picker and reloads when that
 * folder changes. loadInBackground delegates to the application object, which must be a
 * GlobalVariable, and results pass through applyResult, which caches the list and delivers it only
 * while started. onStartLoading redelivers a cached list, starts a FileChangeObserver on the path
 * and forces a load when nothing is cached or a change was flagged. Stopping cancels the running
 * load, and reset stops watching and drops the cache.
 */
package com.teltario.sharerim.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.content.AsyncTaskLoader;

import com.teltario.sharerim.GlobalVariable;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.List;

public final class FilePickerLoader extends AsyncTaskLoader<List<File>> {
    public static final String sdcardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final String TAG = "FilePickerLoader";
    private Activity mActivity = null;
    private Context mContext = null;
    public static Comparator<File> nameComparator = new FileNameComparator();
    public static FileFilter readableFileFilter = new ReadableFileFilter();
    public static FileFilter directoryFilter = new DirectoryFilter();
    private List<File> files;
    private FileObserver observer;
    private String path = null;
    private String removableRootPath = null;

    public FilePickerLoader(Activity activity, Context context, String path) {
        super(context);
        this.mActivity = activity;
        this.mContext = context;
        this.path = path;
        // Built from the app data directory the same way as the fragment's removableRootPath.
        this.removableRootPath = this.mContext.getApplicationInfo().dataDir + "/Removable";
    }

    private void stopObserving() {
        if (this.observer != null) {
            this.observer.stopWatching();
            this.observer = null;
        }
    }

    private void applyResult(List<File> nextFiles) {
        // A result arriving after reset is discarded and watching stops.
        if (isReset()) {
            stopObserving();
            return;
        }
        List<File> oldFiles = this.files;
        this.files = nextFiles;
        if (isStarted()) {
            super.deliverResult(nextFiles);
        }
        // When a new list replaces an older one, the observer is stopped and, while started, a
        // fresh one is created at once; otherwise onStartLoading creates it.
        if (oldFiles != null && oldFiles != nextFiles) {
            stopObserving();
            if (isStarted()) {
                this.observer = new FileChangeObserver(this, this.path, 4034);
                this.observer.startWatching();
            }
        }
    }

    @Override
    public final void deliverResult(List<File> files) {
        applyResult(files);
    }

    @Override
    public final List<File> loadInBackground() {
        // The context given to the constructor must be the application object, a GlobalVariable,
        // or this cast fails.
        return ((GlobalVariable) mContext).listStorageFiles(this.path, true);
    }

    @Override
    public final void onCanceled(List<File> files) {
        super.onCanceled(files);
        // A load canceled while stopped ends watching; while started, the observer stays for the
        // next load.
        if (!isStarted()) {
            stopObserving();
        }
    }

    @Override
    protected final void onReset() {
        // Cancels any running load before the cached list and observer are dropped.
        onStopLoading();
        if (this.files != null) {
            stopObserving();
            this.files = null;
        }
    }

    @Override
    protected final void onStartLoading() {
        if (this.files != null) {
            applyResult(this.files);
        }
        if (this.observer == null) {
            this.observer = new FileChangeObserver(this, this.path, 4034);
        }
        this.observer.startWatching();
        // takeContentChanged returns and clears a change flagged by the observer while stopped, so
        // edits made in the meantime still trigger a reload.
        if (takeContentChanged() || this.files == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        cancelLoad();
    }
}
