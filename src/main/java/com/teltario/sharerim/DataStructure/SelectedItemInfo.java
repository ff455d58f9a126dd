/*
 * Immutable description of one selected item: its type, index, icon, names and two Uris. Equality
 * and hashing use only uri and index, so two infos for the same Uri at the same index match
 * regardless of icon, names or preview.
 */
package com.teltario.sharerim.DataStructure;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class SelectedItemInfo {
	
	private Drawable icon;
	private String displayName;
	private int index;
	private ConstantValue.ContentType type;
	private Uri previewUri;
	private String fileName;
	private Uri uri;
	
	public SelectedItemInfo(ConstantValue.ContentType type, int index, Drawable icon, String displayName, String fileName, Uri uri, Uri previewUri){
		this.type = type;
		this.index = index;
		this.icon = icon;
		this.displayName = displayName;
		this.fileName = fileName;
		this.uri = uri;
		this.previewUri = previewUri;
	}
	
	public final Drawable getIcon(){
		return icon;
	}
	
	public final String getDisplayName(){
		return displayName;
	}
	
	public final ConstantValue.ContentType getType(){
		return type;
	}
	
	public final int getIndex(){
		return index;
	}
	
	public final Uri getPreviewUri(){
		return previewUri;
	}
	
	@Override
	public boolean equals(Object object){
		boolean equals = false;
		if((object instanceof SelectedItemInfo)){
			// Any object that is not a SelectedItemInfo, including null, compares unequal.
			equals = uri.equals(((SelectedItemInfo)object).uri) && index == ((SelectedItemInfo)object).index;
		}
		return equals;
	}
	
	@Override
	public int hashCode(){
		// Combines the two fields as 31 * uriHash + index, so a Uri hash of 10 with index 2 gives
		// 312; items equal by equals share this value because both use the same fields.
		return 31 * (uri == null ? 0 : uri.hashCode()) + index;
	}
	
	public final String getFileName(){
		return fileName;
	}

	public final Uri getUri(){
		return uri;
	}
}
