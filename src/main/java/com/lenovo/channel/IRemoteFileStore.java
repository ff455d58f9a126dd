/*
 * Declares the file locations a remote store must supply: temp, external storage and thumbnail
 * directories, per-item directories keyed by content type and item ID, and scoped temp files.
 */
package com.lenovo.channel;

import com.lenovo.content.base.ContentType;

import java.io.File;

/**
 * Collection of methods on the remote storage.
 */
public interface IRemoteFileStore {

	// Directory for temporary files.
	public File getExternalTempDir();
 
	public File getRemoteItemDir(ContentType type, String itemID);

	/**
	 * Overload that also takes a parent item ID hash.
	 */
	public File getRemoteItemDir(ContentType album, String itemID,
			String parentItemIDhash);

	public File getRemoteItemThumbnail(String sIdHash, ContentType contentType, String sCachePath);

	public File getExternalStorage();

	public File getThumbnailDir();

	File createTempFileName(String scopedTempID);
}
