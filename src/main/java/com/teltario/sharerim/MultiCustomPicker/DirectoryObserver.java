package com.teltario.sharerim.MultiCustomPicker;

import android.os.FileObserver;

final class DirectoryObserver extends FileObserver
{
	final FileListLoader owner;

	// the given mask is ignored; the observer always watches with mask 4034
	DirectoryObserver(FileListLoader owner, String path, int mask)
	{
		super(path, 4034);
		this.owner = owner;
	}

	/**
	 * Any event, whatever its path, marks the loader's content changed.
	 */
	@Override
	public final void onEvent(int event, String path) {
		owner.onContentChanged();
	}
}
