// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): progress callback.
package com.avos.avoscloud;

/**
 * Told how far a transfer has got, in percent.
 */
public abstract class ProgressCallback {

    public abstract void done(Integer percentDone, AVException e);
}
