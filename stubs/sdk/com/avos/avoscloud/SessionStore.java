// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): per-file session store.
package com.avos.avoscloud;

/**
 * The session a file works in, made from the application's configuration.
 */
public class SessionStore {

    private final AVConfig config;

    public SessionStore(AVConfig config) {
        this.config = config;
    }
}
