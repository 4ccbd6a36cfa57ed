package com.calmevel.morespace;

import com.facebook.soloader.SoLoader;

/**
 * Host adapter for Robolectric (robolectric.properties: application=...): the host gives the app no
 * native library dir, so SoLoader is put in its test mode before MainApplication initialises Fresco.
 * It adds no app behaviour.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
