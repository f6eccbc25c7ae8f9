/*
 * Holds one event as seven ints, an event type plus video size and frame rate and audio format,
 * sample rate and channel count, so it can travel through the listener's onEvent call. The fields
 * are written to and read from a Parcel in one fixed order. The constants are plain int codes, and
 * nothing here checks the fields against them.
 */
package com.elberen.wfd;

import android.os.Parcel;
import android.os.Parcelable;

public class WfdEvent
  implements Parcelable
{
  public static final int WFD_AUDIO_FORMAT_AAC = 2;
  public static final int WFD_AUDIO_FORMAT_AC3 = 3;
  public static final int WFD_AUDIO_FORMAT_LPCM = 1;
  public static final int WFD_EVENT_HDCP_AUTH = 3;
  public static final int WFD_EVENT_HDCP_DEAUTH = 4;
  public static final int WFD_EVENT_MSG_CONFIG_SET = 9;
  public static final int WFD_EVENT_MSG_PAUSE = 6;
  public static final int WFD_EVENT_MSG_PLAY = 5;
  public static final int WFD_EVENT_MSG_STANDBY = 7;
  public static final int WFD_EVENT_MSG_TEARDOWN = 8;
  public static final int WFD_EVENT_RTSP_CONNECT = 1;
  public static final int WFD_EVENT_RTSP_LIB_SHUTDOWN = 2;
  public int audio_channels;
  public int audio_format;
  public int audio_sample_rate;
  public int video_fps;
  public int video_height;
  public int video_width;
  public int type;
  
  /**
   * Every field starts at 0, and a type of 0 matches none of the event constants, which run from 1
   * to 9.
   */
  public WfdEvent() {
    this.audio_channels = 0;
    this.audio_format = 0;
    this.audio_sample_rate = 0;
    this.type = 0;
    this.video_fps = 0;
    this.video_height = 0;
    this.video_width = 0;
  }
  
  public WfdEvent(Parcel parcel)
  {
    readFromParcel(parcel);
  }
  
  /**
   * Must read in the same order writeToParcel writes. A mismatch would shift every later field
   * into the wrong member.
   */
  private void readFromParcel(Parcel parcel)
  {
    this.type = parcel.readInt();
    this.video_width = parcel.readInt();
    this.video_height = parcel.readInt();
    this.video_fps = parcel.readInt();
    this.audio_format = parcel.readInt();
    this.audio_sample_rate = parcel.readInt();
    this.audio_channels = parcel.readInt();
  }
  
  public int describeContents()
  {
    return 0;
  }
  
  /**
   * The flags are ignored, because every field is a plain int.
   */
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeInt(this.type);
    parcel.writeInt(this.video_width);
    parcel.writeInt(this.video_height);
    parcel.writeInt(this.video_fps);
    parcel.writeInt(this.audio_format);
    parcel.writeInt(this.audio_sample_rate);
    parcel.writeInt(this.audio_channels);
  }
  
  /**
   * Stub.onTransact uses this creator to rebuild the event after it sees a nonzero presence flag.
   */
  public static final Parcelable.Creator<WfdEvent> CREATOR = new Parcelable.Creator<WfdEvent>()
  {
    public WfdEvent createFromParcel(Parcel source)
    {
      return new WfdEvent(source);
    }
    
    public WfdEvent[] newArray(int size)
    {
      return new WfdEvent[size];
    }
  };
}
