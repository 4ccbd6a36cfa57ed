/*
 * Supplies a ViewPager with a fixed list of page fragments. It names the first two pages from
 * string resources chosen by the tag string, with one title pair for each of four screens.
 */
package com.calmevel.morespace.ui.function.search;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;

import java.util.List;

public class SearchPagerAdapter extends FragmentPagerAdapter {
    private List<TransitionBaseActivity> fragments;
    private String tag;

    public SearchPagerAdapter(FragmentManager fragmentManager, List<TransitionBaseActivity> list, String tag) {
        super(fragmentManager);
        this.fragments = list;
        this.tag = tag;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager shows nothing.
        return this.fragments != null ? this.fragments.size() : 0;
    }

    @Override
    public Fragment getItem(int i) {
        // Position i maps straight to list index i. The pager only asks for positions below
        // getCount.
        return this.fragments.get(i);
    }

    @Override
    public CharSequence getPageTitle(int i) {
        // The tag is compared with equals, so it must not be null. An unknown tag, or a position
        // past 1 such as 2, falls through to a null title. For "tag_landing", position 0 gets the
        // space title and position 1 the topic title.
        if (this.tag.equals("tag_search")) {
            switch (i) {
                case 0:
                    return MainApplication.getInstance().getString(R.string.search_topic_title);
                case 1:
                    return MainApplication.getInstance().getString(R.string.search_user_title);
            }
        } else if (this.tag.equals("tag_message")) {
            switch (i) {
                case 0:
                    return MainApplication.getInstance().getString(R.string.inform_title);
                case 1:
                    return MainApplication.getInstance().getString(R.string.message_title);
            }
        } else if (this.tag.equals("tag_landing")) {
            switch (i) {
                case 0:
                    return MainApplication.getInstance().getString(R.string.search_space_title);
                case 1:
                    return MainApplication.getInstance().getString(R.string.search_topic_title);
            }
        } else if (this.tag.equals("tag_home")) {
            switch (i) {
                case 0:
                    return MainApplication.getInstance().getString(R.string.recommend);
                case 1:
                    return MainApplication.getInstance().getString(R.string.latest);
            }
        }
        return null;
    }
}
