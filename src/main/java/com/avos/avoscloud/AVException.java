/*
 * Carries an integer error code alongside the message; wrapping another AVException copies its
 * code, while any other cause leaves the code at zero.
 */
package com.avos.avoscloud;

public class AVException extends Exception {
  protected int code;

  public AVException(int theCode, String theMessage) {
    super(theMessage);
    code = theCode;
  }

  public AVException(Throwable aThrowable) {
    super(aThrowable);
    if (aThrowable instanceof AVException) {
      code = ((AVException) aThrowable).getCode();
    }
  }

  /**
   * Get the error code.
   */
  public int getCode() {
    return code;
  }
}
