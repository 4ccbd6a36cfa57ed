/*
 * Turns server responses and throwables into AVException values. fromJson reads "error" and "code"
 * from a JSON body and falls back to code 999 with the raw text when parsing fails or either key
 * is missing.
 */
package com.avos.avoscloud;

import org.json.JSONObject;

public class ErrorFactory {
  public static AVException create(int code, String message) {
    return new AVException(code, message);
  }

  public static AVException fromJson(String rawMessage) {
    AVException e = null;

    try {
      JSONObject error = new JSONObject(rawMessage);
      String errorMsg = error.getString("error");
      int code = error.getInt("code");
      e = new AVException(code, errorMsg);
    } catch (Exception e2) {
      e = new AVException(999, rawMessage);
    }
    return e;
  }

  /**
   * Precedence: an existing AVException is returned unchanged, then the raw body is parsed, then
   * the throwable is wrapped, and only with neither is "unknown reason" used.
   */
  public static AVException fromThrowable(Throwable e, String rawMessage) {
    if (e instanceof AVException) {
      return (AVException) e;
    } else if (rawMessage != null) {
      return fromJson(rawMessage);
    } else if (e != null) {
      return new AVException(e);
    } else {
      return new AVException(999, "unknown reason");
    }
  }

  /**
   * Yields 0 when the text is not JSON or lacks an integer "code".
   */
  static int parseErrorCode(String rawError) {
    int errorCode = 0;

    try {
      JSONObject error = new JSONObject(rawError);
      errorCode = error.getInt("code");
    } catch (Exception e) {}
    return errorCode;
  }
}
