/*
 * List row settings: title, right text, gravity, arrow and left-icon flags, icon and position;
 * four constructors fill different subsets and leave the rest at defaults.
 */
package com.calmevel.morespace.network.response.model;

public class UserListItem {
    public String rightInfo;
    public int gravity;
    public boolean isShowRightArrows;
    public boolean isShowLeftIcon;
    public int leftIcon;

    public String title;
    public int position;

    /**
     * Leaves both show flags false and leftIcon 0.
     */
    public UserListItem(String title, int gravity, String rightInfo) {
        this.title = title;
        this.gravity = gravity;
        this.rightInfo = rightInfo;
    }

    /**
     * Delegates with isShowLeftIcon false, so ("Name", g, true, "x") shows the arrow but no left
     * icon.
     */
    public UserListItem(String title, int gravity, boolean isShowRightArrows, String rightInfo) {
        this(title, gravity, isShowRightArrows, false, rightInfo);
    }

    public UserListItem(String title, int gravity, boolean isShowRightArrows, boolean isShowLeftIcon, String rightInfo) {
        this.title = title;
        this.gravity = gravity;
        this.isShowRightArrows = isShowRightArrows;
        this.rightInfo = rightInfo;
        this.isShowLeftIcon = isShowLeftIcon;
    }

    /**
     * Sets no gravity or rightInfo, so they stay 0 and null; no constructor sets position.
     */
    public UserListItem(String title, boolean isShowLeftIcon, boolean isShowRightArrows, int leftIcon) {
        this.title = title;
        this.isShowLeftIcon = isShowLeftIcon;
        this.isShowRightArrows = isShowRightArrows;
        this.leftIcon = leftIcon;
    }
}
