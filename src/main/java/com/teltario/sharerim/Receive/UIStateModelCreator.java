/*
 * Parcelable creator that rebuilds a UIStateModel from a Parcel through its two-argument
 * constructor, passing a zero byte, and allocates typed arrays of the requested size.
 */
package com.teltario.sharerim.Receive;

import android.os.Parcel;
import android.os.Parcelable;

final class UIStateModelCreator implements Parcelable.Creator {
    /* (non-Javadoc)
     * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
     */
    @Override
    public final UIStateModel createFromParcel(Parcel source) {
        return new UIStateModel(source, (byte) 0);
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable.Creator#newArray(int)
     */
    @Override
    public final UIStateModel[] newArray(int size) {
        return new UIStateModel[size];
    }

}
