/*
 * Parcelable value of a content type, a list index and a Uri; writeToParcel flattens it and
 * MultipleTypeItemCreator, exposed as CREATOR, rebuilds it.
 */
package com.teltario.sharerim.DataStructure;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MultipleTypeItem implements Parcelable{
	
	private ConstantValue.ContentType type;
	private int index;
	private Uri uri;
	
	public MultipleTypeItem(ConstantValue.ContentType type, int index, Uri uri){
		this.type = type;
		this.index = index;
		this.uri = uri;
	}
	
	public final ConstantValue.ContentType getType(){
		return type;
	}
	
	public final int getIndex(){
		return index;
	}
	
	public final Uri getUri(){
		return uri;
	}
	
	public static final Parcelable.Creator<MultipleTypeItem> CREATOR = new MultipleTypeItemCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in createFromParcel: type code, index, then the Uri
		// as a string. ordinal() equals the code fromValue expects, so the type survives the round
		// trip.
		dest.writeInt(type.ordinal());
		dest.writeInt(index);
		dest.writeString(uri.toString());
	}
}
