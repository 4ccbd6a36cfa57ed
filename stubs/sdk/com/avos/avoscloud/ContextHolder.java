// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): holder of the application context.
package com.avos.avoscloud;

import android.content.Context;

/**
 * The application context the SDK works with.
 */
public class ContextHolder {

    static Context applicationContext;

    /**
     * The context set here, else the one given to AVOSCloud.initialize; null before either.
     */
    static Context getContext() {
        return applicationContext != null ? applicationContext : AVOSCloud.applicationContext;
    }
}
