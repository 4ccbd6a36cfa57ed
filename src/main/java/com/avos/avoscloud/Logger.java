/*
 * Abstract logging sink with four severity methods returning int and a level field starting at -1.
 */
package com.avos.avoscloud;

public abstract class Logger {
  int level = -1;

  public int getLevel() {
    return level;
  }

  public abstract int debug(String tag, String msg);

  public abstract int info(String tag, String msg);

  public abstract int warn(String tag, String msg);

  public abstract int error(String tag, String msg);

}
