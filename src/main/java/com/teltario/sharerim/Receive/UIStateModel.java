/*
 * Observable holder for the receive screen's state code and peer text; each setter marks it
 * changed and notifies observers with itself as the argument. It is Parcelable so ReceiveActivity
 * can keep it across recreation. Only state, receiveInfo and extraInfo are written, so the
 * numbers, mode and detail return to their defaults.
 */
package com.teltario.sharerim.Receive;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.sharerim.DataStructure.DeviceList;

import java.util.Observable;

public class UIStateModel extends Observable implements Parcelable {

  public int state = 20;
  public double primaryValue;
  public double secondaryValue;
  public int mode;
  public DeviceList detail;
  public String receiveInfo;
  public String extraInfo;
  public static final Parcelable.Creator<UIStateModel> CREATOR = new UIStateModelCreator();

  public UIStateModel() {
    state = 20;
    receiveInfo = "";
    extraInfo = "";
  }

  /**
   * Read order must match writeToParcel: an int, then two strings.
   */
  private UIStateModel(Parcel in) {
    state = in.readInt();
    receiveInfo = in.readString();
    extraInfo = in.readString();
  }

  // used by UIStateModelCreator
  UIStateModel(Parcel in, byte unused) {
    this(in);
  }

  public final void setReceiveInfo(String receiveInfo) {
    this.receiveInfo = receiveInfo;
    setChanged();
    notifyObservers(this);
  }

  public final void setValues(int mode, double primary, double secondary) {
    this.mode = mode;
    primaryValue = primary;
    secondaryValue = secondary;
    setChanged();
    notifyObservers(this);
  }
  
  public final void setState(int state) {
    this.state = state;
    setChanged();
    notifyObservers(this);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int i) {
    out.writeInt(state);
    out.writeString(receiveInfo);
    out.writeString(extraInfo);
  }
}
