/*
 * Callback pair reporting either a string value or a string error.
 */
package com.calmevel.morespace.ui.fragment.home;

public interface ValueCallback {
    public void onValue(String v);

    public void onError(String e);
}
