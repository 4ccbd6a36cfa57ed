// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): the application-wide SDK state.
package com.avos.avoscloud;

/**
 * Holds the configuration of the application; it stays null until one is set, and with no
 * configuration files carry no session store.
 */
public class AVApplication {

    private static final AVApplication instance = new AVApplication();

    AVConfig config;

    public static AVApplication getInstance() {
        return instance;
    }

    public AVConfig getConfig() {
        return config;
    }
}
