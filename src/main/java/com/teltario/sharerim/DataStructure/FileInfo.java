/*
 * Mutable record of one file's metadata, filled through setters. The string fields start as empty
 * strings and the Uri fields as Uri.EMPTY, so getFileName, getDisplayName, getUri and getPath
 * return non-null values unless a setter was passed null.
 */
package com.teltario.sharerim.DataStructure;

import android.net.Uri;

public final class FileInfo {
	
	/**
	 * parentId has no initializer, unlike the other strings, so it stays null until setParentId is
	 * called.
	 */
	private String parentId;
	/**
	 * id has no initializer and reads 0 until setId is called.
	 */
	private long id;
	private boolean selected = false;
	private int type = 1;
	private String filename = new String("");
	private String displayName = new String("");
	private Uri uri = Uri.EMPTY;
	private String path = new String("");
	private String artist = new String("");
	private String album = new String("");	
	private int duration = 0;
	private int width = 0;
	private Uri thumbnailUri = Uri.EMPTY;
	private long dateAdded = 0;
	private long size = 0;
	/**
	 * flags starts at 0 and is returned unchanged by getFlags; this class gives its bits no
	 * meaning.
	 */
	private int flags = 0;


	public final long getId() {
		return id;
	}

	public final void setId(final long id) {
		 this.id = id;
	}
	
	public final void setFileName(final String filename) {
		this.filename = filename;
	}
	
	public final String getFileName() {
		return filename;
	}
	
	public final void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}
	
	public final String getDisplayName() {
		return displayName;
	}
	
	/**
	 * The Uri is stored as given, so passing null here makes getUri return null instead of
	 * Uri.EMPTY.
	 */
	public final void setUri(final Uri uri) {
		this.uri = uri;
	}
	
	public final Uri getUri() {
		return uri;
	}
	
	public final void setPath(final String path) {
		this.path = path;
	}
	
	public final String getPath() {
		return path;
	}
	
	public final void setArtist(final String artist) {
		this.artist = artist;
	}
	
	public final void setAlbum(final String album) {
		this.album = album;
	}
	
	public final void setDuration(int duration) {
		this.duration = duration;
	}
	
	public final void setParentId(final String parentId) {
		this.parentId = parentId;
	}
	
	public final void setType(final int type) {
		// the argument is ignored; the type is always set to 1
		this.type = 1;
	}

	public final void setDateAdded(final long dateAdded) {
		this.dateAdded = dateAdded;
	}

	public final void setSize(final long size) {
		this.size = size;
	}

	public final void setFlags(final int flags) {
		this.flags = flags;
	}

	public final int getFlags() {
		return flags;
	}
}
