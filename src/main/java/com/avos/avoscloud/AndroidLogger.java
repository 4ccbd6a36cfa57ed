/*
 * Backs the abstract Logger with android.util.Log, sending debug, info, warn and error to Log.d,
 * Log.i, Log.w and Log.e and returning their int result.
 */
package com.avos.avoscloud;

import android.util.Log;

class AndroidLogger extends Logger {

  @Override
  public int debug(String tag, String msg) {
    return Log.d(tag, msg);
  }

  @Override
  public int info(String tag, String msg) {
    return Log.i(tag, msg);
  }

  @Override
  public int warn(String tag, String msg) {
    return Log.w(tag, msg);
  }

  @Override
  public int error(String tag, String msg) {
    return Log.e(tag, msg);
  }


}
