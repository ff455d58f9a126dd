/*
 * Builds one directory's listing on a background thread and keeps it fresh. onStartLoading
 * redelivers any cached list, starts a DirectoryObserver on the path, and forces a load when
 * nothing is cached or content changed; loadInBackground builds the list and deliverList caches
 * and hands it on. The path "/" yields a root holding the Removable folder and external storage,
 * while paths under removableRoot list mount points taken from /proc/mounts.
 */
package com.teltario.sharerim.Browser;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.content.AsyncTaskLoader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class FileListLoader extends AsyncTaskLoader<List<File>> 
{
	private String path;
	/**
	 * Last delivered list; null means nothing is loaded, which makes onStartLoading force a load.
	 */
	private List<File> results;
	private Context mContext;
	/**
	 * Created lazily in onStartLoading and nulled by stopObserving, so the next start builds a
	 * fresh observer.
	 */
	private FileObserver observer;
	private final String TAG = "CustomFileBrowserLoader";
	public static Comparator<File> nameComparator = new FileNameComparator();
	public static FileFilter fileOnlyFilter = new FileOnlyFilter();
	public static FileFilter directoryFilter = new DirectoryFilter();
	private String removableRoot;
	
	public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

	public FileListLoader(Context mContext, String path) 
	{
		super(mContext);
		this.mContext = mContext;
		this.path = path;
		// Built the same way as the activity's removableRoot, so paths pushed under it take the
		// mount-list branch.
		this.removableRoot = this.mContext.getApplicationInfo().dataDir + "/Removable";
	}
	
	private void stopObserving()
	{
		if (this.observer != null)
		{
			this.observer.stopWatching();
			this.observer = null;
		}
	}
	
	/**
	 * Each /proc/mounts line is split on spaces, field 0 being the device and field 1 the mount
	 * point; a line such as "tmpfs /dev tmpfs ..." is skipped. On a read error, whatever was
	 * gathered so far is returned.
	 */
	private static ArrayList<String> listMountedStorage()
    {
		ArrayList<String> dirs = new ArrayList<String>();
    	try 
    	{
    		FileInputStream fstream = new FileInputStream("/proc/mounts");
    	    DataInputStream in = new DataInputStream(fstream);
    	    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    	    
    	    String strLine;
    	    StringBuilder list = new StringBuilder();
    	    while ((strLine = br.readLine()) != null)   
    	    {
    	        list.append(strLine);
    	         
    	        String[] temp = strLine.split(" "); 
		    	if(temp.length > 2)
		    	{
		    		if(temp[0].compareToIgnoreCase("tmpfs") != 0)
		    		{
		    			File file = new File(temp[1]);
		    		    // Only mount points this process can both read and write are kept.
		    		    if (file.canRead() && file.canWrite())
		    		    {
		    		    	dirs.add(temp[1]);
		    		    }
		    		}
		    	}
    	    }
    	  
    	    in.close();
    	} 
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
    	return dirs;
    }
	
	
	private void deliverList(List<File> list)
	{
		// After a reset the result is dropped and watching stops.
		if (isReset())
		{
			this.stopObserving();
		}
		else
		{
			List<File> oldList = this.results;
			this.results = list;

			if (isStarted())
			{
				super.deliverResult(list);
			}

			// A replaced list while the loader is stopped also ends observing.
			if (oldList != null && oldList != list && !isStarted())
			{
				this.stopObserving();
			}
		}
	}

	@Override
	public final void deliverResult(List<File> list)
	{
		this.deliverList(list);
	}
	
	@Override
	public final List<File> loadInBackground()
	{
		List<File> newList = new ArrayList<File>();

		// For "/" the Removable folder is created under the app's data dir if absent (mkdir just
		// returns false otherwise), so it can be listed as a folder.
		if (this.path.compareTo("/") == 0)
		{
			File removableFile = new File(this.removableRoot);
			removableFile.mkdir();
			newList.add(removableFile);
			newList.add(new File(externalStoragePath));
		}
		else if (this.path.startsWith(this.removableRoot))
		{
			ArrayList<String> mounteStorage = listMountedStorage();
			for (String mountePoint : mounteStorage)
			{
				// Mount points containing "emulated" are left out of the removable list.
				if (!mountePoint.contains("emulated"))
					newList.add(new File(mountePoint));
			}
		}
		else
		{
			File file = new File(this.path);
			// extract the first level file path.

			File[] dirs = file.listFiles(directoryFilter);
			// listFiles returns null for a non-directory or an I/O error; that part is then
			// skipped. Folders come first, then files, each sorted by name, e.g. folder "b" before
			// file "A.txt".
			if (dirs != null)
			{
				Arrays.sort(dirs, nameComparator);
				for (File dir : dirs)
				{
					newList.add(dir);
				}
			}

			File[] files = file.listFiles(fileOnlyFilter);
			if (files != null)
			{
				Arrays.sort(files, nameComparator);
				for (File f : files)
				{
					newList.add(f);
				}
			}
		}
		return newList;
	}
	

	@Override
	public final void onCanceled(List<File> list)
	{
		super.onCanceled(list);
		// A cancelled result is discarded; the observer is stopped only if the loader is no longer
		// started.
		if (!isStarted())
		{
			this.stopObserving();
		}
	}

	@Override
	protected final void onReset()
	{
		// Any running load is cancelled before the cache is dropped.
		this.onStopLoading();

		if (this.results != null)
		{
			this.stopObserving();
			// stop monitoring
			this.results = null;
		}
	}

	@Override
	protected final void onStartLoading()
	{
		if (this.results != null)
		{
			deliverList(this.results);
			// deliver the already loaded list of files
		}

		if (this.observer == null)
		{
			this.observer = new DirectoryObserver(this, this.path, FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
		}
	
		this.observer.startWatching();
		
		// takeContentChanged is true when the observer reported a change while the loader was
		// stopped.
		if (takeContentChanged() || results == null)
		{
			forceLoad();// run loadInBackground()
		}
	}

	@Override
	protected final void onStopLoading()
	{
		// Only the load is cancelled; the observer keeps watching until reset.
		this.cancelLoad();
	}
}
