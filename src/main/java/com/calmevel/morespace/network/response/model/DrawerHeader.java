/*
 * Holds four int settings, left and right icon, height and background, all set by the only
 * constructor.
 */
package com.calmevel.morespace.network.response.model;

public class DrawerHeader {
    public int leftIcon;
    public int rightIcon;
    public int height;
    public int background;

    public DrawerHeader(int leftIcon, int rightIcon, int height, int background) {
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.height = height;
        this.background = background;
    }
}
