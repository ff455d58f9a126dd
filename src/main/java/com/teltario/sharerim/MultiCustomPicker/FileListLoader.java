/*
 * Lists a directory's files on a background thread and keeps the list current. loadInBackground
 * gets the files for path from the application object. The DirectoryObserver created in
 * onStartLoading calls onContentChanged on changes so that a new load runs. The list is cached in
 * loadedFiles and redelivered on restart. applyResult discards results after reset and manages
 * when the observer stops.
 */
package com.teltario.sharerim.MultiCustomPicker;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.content.AsyncTaskLoader;

import com.teltario.sharerim.GlobalVariable;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.List;

public final class FileListLoader extends AsyncTaskLoader<List<File>> {
	private final String TAG = "FilePickerLoader";
	private String path;
	private Context mContext;
	private String removableRoot;
	private List<File> loadedFiles;
	private FileObserver observer;
	public FileListLoader(Context context, String path) {
		super(context);
		this.mContext = context;
		this.path = path;
		removableRoot = this.mContext.getApplicationInfo().dataDir + "/Removable";
	}

	private void stopObserving() {
		if (observer != null) {
			observer.stopWatching();
			observer = null;
		}
	}

	/**
	 * After reset a result is discarded and watching stops. Otherwise the list is cached and
	 * delivered only while started, so a stopped loader keeps it for the next onStartLoading.
	 */
	private void applyResult(List<File> files) {
		if (isReset()) {
			stopObserving();
			return;
		}
		List<File> oldFiles = loadedFiles;
		loadedFiles = files;
		if (isStarted()) {
			super.deliverResult(files);
		}
		// Watching stops when a different list replaces the old one while the loader is not
		// started. onStartLoading creates a new observer.
		if ((oldFiles != null) && (oldFiles != files) && !isStarted()) {
			stopObserving();
		}
	}

	@Override
	public final void deliverResult(List<File> files) {
		applyResult(files);
	}

	@Override
	public final List<File> loadInBackground() {
		List<File> files;
		
		// The context must be the GlobalVariable application object or the cast throws;
		// FilePickerFragment passes getApplicationContext().
		GlobalVariable globalVar = (GlobalVariable) mContext;
		files = globalVar.listStorageFiles(path, false);
		return files;
	}

	@Override
	public final void onCanceled(List<File> files) {
		super.onCanceled(files);

		if (!isStarted()) {
			stopObserving();
		}
	}

	@Override
	protected final void onReset() {
		// Cancels any running load first; the observer is stopped and the cache dropped only when
		// a list had been cached.
		onStopLoading();

		if(loadedFiles != null)
		{
			stopObserving();
			loadedFiles = null;
		}
	}

	@Override
	protected final void onStartLoading() {
		// A cached list is delivered at once. A fresh load is forced only if content changed while
		// stopped or nothing has been loaded yet.
		if (loadedFiles != null) {
			applyResult(loadedFiles);
		}

		if (observer == null) {
			// modify, move, create and delete events in and of the directory
			observer = new DirectoryObserver(this, path, 4034);
		}
		observer.startWatching();
		if (takeContentChanged() || (loadedFiles == null)) {
			forceLoad();
		}
	}

	@Override
	protected final void onStopLoading() {
		// Cancels the running load but keeps the cached list.
		cancelLoad();
	}
	public static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static Comparator<File> NAME_COMPARATOR = new FileNameComparator();
	public static FileFilter FILE_FILTER = new FileOnlyFilter();
	public static FileFilter DIRECTORY_FILTER = new DirectoryFilter();
}
