// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): callback of a session request.
package com.avos.avoscloud;

/**
 * Makes the request a session task sends, and is told how it went: e is null on success.
 */
public abstract class RequestCallback {

    public RequestCallback() {
    }

    public abstract Request createRequest();

    public abstract void onComplete(Request request, AVException e);
}
