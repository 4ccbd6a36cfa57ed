// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud, not served): listener of one group's events.
package com.avos.avoscloud;

/**
 * Receives the events of one group.
 */
public interface GroupListener {

    String getGroupId();
}
