/*
 * Describes a peer by MAC, name and IP strings plus four int settings, and can be copied through a
 * Parcel. It writes the strings first and then the ints, and reads them back in the same order.
 */
package com.elberen.wfd;

import android.os.Parcel;
import android.os.Parcelable;

public class WfdSource
  implements Parcelable
{
  public int dropCorruptFrames;
  public int hdcpOn;
  public int idrInterval;
  public String ip;
  public String mac;
  public String name;
  public int rtspPort;
  
  /**
   * Sets the defaults to port 7236, hdcpOn 0, dropCorruptFrames 30 and idrInterval 500. The mac,
   * name and ip fields stay null, and writeString and readString carry null through unchanged.
   */
  public WfdSource()
  {
    this.rtspPort = 7236;
    this.hdcpOn = 0;
    this.dropCorruptFrames = 30;
    this.idrInterval = 500;
  }
  
  public WfdSource(Parcel parcel)
  {
    readFromParcel(parcel);
  }
  
  /**
   * The order must match writeToParcel exactly, three strings then four ints.
   */
  private void readFromParcel(Parcel parcel)
  {
    this.mac = parcel.readString();
    this.name = parcel.readString();
    this.ip = parcel.readString();
    this.rtspPort = parcel.readInt();
    this.hdcpOn = parcel.readInt();
    this.dropCorruptFrames = parcel.readInt();
    this.idrInterval = parcel.readInt();
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString(this.mac);
    parcel.writeString(this.name);
    parcel.writeString(this.ip);
    parcel.writeInt(this.rtspPort);
    parcel.writeInt(this.hdcpOn);
    parcel.writeInt(this.dropCorruptFrames);
    parcel.writeInt(this.idrInterval);
  }
  
  public static final Parcelable.Creator<WfdSource> CREATOR = new Parcelable.Creator<WfdSource>()
  {
    public WfdSource createFromParcel(Parcel source)
    {
      return new WfdSource(source);
    }
    
    public WfdSource[] newArray(int size)
    {
      return new WfdSource[size];
    }
  };
}
