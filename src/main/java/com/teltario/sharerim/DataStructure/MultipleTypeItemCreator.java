/*
 * Rebuilds a MultipleTypeItem from a Parcel by reading an int type code, an int index and a Uri
 * string, in the order writeToParcel wrote them.
 */
package com.teltario.sharerim.DataStructure;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("rawtypes")
final class MultipleTypeItemCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel in) {
		int type = in.readInt();
		int index = in.readInt();
		String uriString = in.readString();
		
		// An unknown type code decodes to TYPE_FILE rather than failing.
		return new MultipleTypeItem(ConstantValue.ContentType.fromValue(type), index, Uri.parse(uriString));
	}

	@Override
	public final Object[] newArray(int size) {
		return new MultipleTypeItem[size];
	}

}
