package com.teltario.sharerim.DataStructure;

import android.net.Uri;
import android.os.Parcel;

/**
 * Content item, including file / photo, etc.
 * 
 *
 */
public final class ContentItem {
	// uri of this content
	public Uri mUri;
	// display name of this item, such as file name
	public String label;
	// type of this item, such as apk
	public ConstantValue.ContentType type;
	// the size of the content
  public long size;
  public int index;
  
  /**
   * label starts empty and index at -1 until set by the caller.
   */
  public ContentItem(ConstantValue.ContentType type, Uri uri) {
  	this.type = type;
    // Deep copy of Uri
    Parcel parcel = Parcel.obtain();
    parcel.writeValue(uri);
    // Rewinding to 0 is needed because reading starts at the current position, which is the end
    // after writing.
    parcel.setDataPosition(0);
    this.mUri = (Uri) parcel.readValue(Uri.class.getClassLoader());
    // The parcel goes back only after the Uri has been read from it.
    parcel.recycle();
    this.label = new String("");
    this.index = -1;
  }
  
	public ContentItem(ConstantValue.ContentType type, Uri uri, String label) {
		this.type = type;
		// Deep copy of Uri
		Parcel parcel = Parcel.obtain();
		parcel.writeValue(uri);
		parcel.setDataPosition(0);
		this.mUri = (Uri) parcel.readValue(Uri.class.getClassLoader());
		parcel.recycle();

		// A null label throws here.
		this.label = new String(label);
		this.index = -1;
	}
}
