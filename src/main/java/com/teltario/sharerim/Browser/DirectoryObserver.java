package com.teltario.sharerim.Browser;

import android.os.FileObserver;

// Observer for file content changed.
// FileObserver: observe events of files(Creates, Deletes, Modifies)

final class DirectoryObserver extends FileObserver
{
	final FileListLoader loader;

	DirectoryObserver(FileListLoader loader, String path, int mask) 
	{
		// The mask argument is ignored; this fixed event set is always watched.
		super(path, FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
		// FileObserver is abstract class, subclass should implement onEvent()
		// onEvent() will be call in the event of Creating/Deleting/Modifying/Moving files, the listening path specified in instantiation of FileObserver
		this.loader = loader;
	}

	/**
	 * Every event, whatever its kind or file name, marks the content changed.
	 */
	public final void onEvent(int event, String path) 
	{
		this.loader.onContentChanged();
		// trigger a new content loading to Loader.
	}
}
