/*
 * Inflates a tab strip and a pager, then fills the pager with a topic results page followed by a
 * user results page. The page titles come from SearchPagerAdapter under "tag_search", so the tabs
 * read topic, then user.
 */
package com.calmevel.morespace.ui.function.search;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;

import java.util.ArrayList;
import java.util.List;

public class SearchTabsFragment extends TransitionBaseActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;

    public void setupTabs() {
        List<TransitionBaseActivity> arrayList = new ArrayList<>();
        arrayList.add(new SearchTopicFragment());
        // Created with new rather than newInstance, so this page has no arguments and a click on a
        // user opens the profile screen.
        arrayList.add(new SearchUserFragment());
        // A limit of 2 covers both pages, so both keep their views, and with them their event
        // subscriptions, while the other page is shown.
        this.viewPager.setOffscreenPageLimit(2);
        this.viewPager.setAdapter(new SearchPagerAdapter(getChildFragmentManager(), arrayList, "tag_search"));
        this.tabLayout.setupWithViewPager(this.viewPager);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_home_search, viewGroup, false);
        this.viewPager = (ViewPager) inflate.findViewById(R.id.search_viewPager);
        this.tabLayout = (TabLayout) inflate.findViewById(R.id.search_tabLayout);
        // Runs only after both views are looked up, since it uses both.
        setupTabs();
        return inflate;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
