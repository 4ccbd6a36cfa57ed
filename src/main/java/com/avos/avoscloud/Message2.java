/*
 * Parcelable chat message holding text, timestamp, id, transient and read flags, mentions, sender
 * and expiry, written to and read from a Parcel in one fixed field order.
 */
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

public class Message2 implements Parcelable {
  String content;
  long timestamp;
  String messageId;
  boolean transientFlag;
  private List<String> mentions;
  String sender;
  boolean readFlag;
  long expiration;

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Lets Android rebuild instances through the Parcel constructor.
   */
  public static final Parcelable.Creator<Message2> CREATOR = new Parcelable.Creator<Message2>() {


    @Override
    public Message2 createFromParcel(Parcel source) {
      return new Message2(source);
    }

    @Override
    public Message2[] newArray(int size) {
      return new Message2[size];
    }
  };

  public Message2() {

  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; changing one side without the
   * other shifts every later field. Booleans arrive as ints where 1 means true.
   */
  public Message2(Parcel src) {
    content = src.readString();
    timestamp = src.readLong();
    messageId = src.readString();
    transientFlag = src.readInt() == 1;
    // Mentions are read into a new LinkedList, so a message rebuilt from a Parcel has a non-null
    // list.
    mentions = new LinkedList<String>();
    src.readStringList(mentions);
    sender = src.readString();
    readFlag = src.readInt() == 1;
    expiration = src.readLong();
  }


  public List<String> getMentions() {
    return mentions;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public String getContent() {
    return content;
  }

  protected void setExpiration(long expiration) {
    this.expiration = expiration;
  }

  public boolean isTransient() {
    return transientFlag;
  }

  public Message2(String text, List<String> mentions, boolean flag) {
    this.content = text;
    this.mentions = mentions;
    this.transientFlag = flag;
  }

  public Message2(String text, boolean flag) {
    this.content = text;
    this.transientFlag = flag;
  }

  /**
   * Leaves mentions null and transientFlag false.
   */
  public Message2(String text) {
    this.content = text;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(content);
    dest.writeLong(timestamp);
    dest.writeString(messageId);
    // Booleans go out as 1 or 0 to match the reader's == 1 test.
    dest.writeInt(transientFlag ? 1 : 0);
    dest.writeStringList(mentions);
    dest.writeString(sender);
    dest.writeInt(readFlag ? 1 : 0);
    dest.writeLong(expiration);
  }
}
