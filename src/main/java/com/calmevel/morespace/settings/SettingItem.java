/*
 * Settings row of view type 1. Its key is derived by comparing the title with the localized phone,
 * wechat, weibo and clean-cache strings. A title that matches none of these leaves key null.
 * checked starts false.
 */
package com.calmevel.morespace.settings;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;

public class SettingItem extends ListItem {

    public int id;
    public String title;
    public String key;
    public boolean checked;

    public SettingItem(int id, String title) {
        viewType = 1;
        this.id = id;
        this.title = title;
        // title must be non-null. It matches only if it was built from the same string resources
        // in the current locale.
        if (title.equals(MainApplication.getInstance().getResources().getString(R.string.phone))) {
            this.key = "mobile";
        } else if (title.equals(MainApplication.getInstance().getResources().getString(R.string.wechat))) {
            this.key = "wechat";
        } else if (title.equals(MainApplication.getInstance().getResources().getString(R.string.weibo))) {
            this.key = "weibo";
        } else if (title.equals(MainApplication.getInstance().getResources().getString(R.string.clean_cache))) {
            this.key = "clear_cache";
        }
    }
}
