/*
 * Settings list entry of view type 2 that carries only a spacing value.
 */
package com.calmevel.morespace.settings;

public class DividerItem extends ListItem {

    public int spacing;

    public DividerItem(int spacing) {
        viewType = 2;
        this.spacing = spacing;
    }
}
