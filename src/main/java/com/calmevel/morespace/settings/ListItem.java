/*
 * Base of settings list entries. The shown subclasses set viewType to 1 for settings and 2 for
 * dividers.
 */
package com.calmevel.morespace.settings;

public class ListItem {
    public int viewType;
}
