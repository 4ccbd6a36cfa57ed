// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): save result callback.
package com.avos.avoscloud;

/**
 * Told when a save completes: e is null on success.
 */
public abstract class SaveCallback {

    public abstract void done(AVException e);
}
