package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

class ElapsedTimer implements Parcelable {
  ElapsedTimer() {
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them. Changing one order without the
   * other scrambles the restored timer.
   */
  private ElapsedTimer(Parcel in) {
    startTime = in.readLong();
    resumeTime = in.readLong();
    stopTime = in.readLong();
    accumulated = in.readLong();
    paused = in.readInt() == 1;
  }

  private long startTime; // time of start of measure
  private long resumeTime; // start of the current period
  private long stopTime; // time of stop
  private long accumulated; // accumulated duration
  private boolean paused;

  /**
   * Gives the length of the current period only. After a stop, it counts from resumeTime to
   * stopTime. Otherwise a paused timer adds 0 and a running one counts up to now.
   */
  private long computeElapsed() {
    long result;
    if (stopTime > resumeTime) {
      result = stopTime - resumeTime;
    } else {
      if (paused) {
        result = 0;
      } else {
        result = now() - resumeTime;
      }
    }
    return result;
  }

  /**
   * Current wall-clock time (millis).
   */
  private static long now() {
    return System.currentTimeMillis();
  }

  /**
   * Start instant.
   *
   * @return Start time (millis).
   */
  long getStartTime() {
    return startTime;
  }

  /**
   * Total Duration.
   *
   * @return Accumulated duration (millis).
   */
  long getTotalDuration() {
    // The wall clock can jump backwards, so the sum may come out negative. It is then logged and
    // clamped to 0.
    long result = accumulated + computeElapsed();
    if (result < 0) {
      if (AVConfig.isDebugLogEnabled()) {
        Logs.DebugLogger.debug("Negative duration " + result);
      }
      result = 0;
    }
    return result;
  }

  /**
   * Mark the current time as start.
   */
  public synchronized void start() {
    startTime = now();
    resumeTime = startTime;
    // A value of -1 keeps stopTime below resumeTime, so computeElapsed measures up to now until
    // stop() is called.
    stopTime = -1;
    paused = false;
  }

  boolean isPaused() {
    return paused;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Mark the current time as the end of the current period.
   */
  synchronized void stop() {
    stopTime = now();
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeLong(startTime);
    parcel.writeLong(resumeTime);
    parcel.writeLong(stopTime);
    parcel.writeLong(accumulated);
    parcel.writeInt(paused ? 1 : 0);
  }

  public static final Creator<ElapsedTimer> CREATOR = new Creator<ElapsedTimer>() {
    @Override
    public ElapsedTimer createFromParcel(Parcel parcel) {
      return new ElapsedTimer(parcel);
    }

    @Override
    public ElapsedTimer[] newArray(int i) {
      return new ElapsedTimer[i];
    }
  };
}
