/*
 * Title, left icon int and isHasMore flag, all set by the one constructor, icon first.
 */
package com.calmevel.morespace.network.response.model;

public class MyCell {
    public String title;
    public boolean isHasMore;
    public int LeftIcon;

    public MyCell(int LeftIcon, String title, boolean isHasMore) {
        this.LeftIcon = LeftIcon;
        this.title = title;
        this.isHasMore = isHasMore;
    }
}
