/*
 * Hosts the space and topic search tabs in a ViewPager bound to a TabLayout, and reacts to
 * FlagOnlyEvent posts while its view exists. A disabled flag rebuilds the tabs; an enabled one
 * only recolours the tab frame. The subscriber is registered in onViewCreated and removed in
 * onDestroyView, so events reach it only between the two.
 */
package com.calmevel.morespace.integration;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmevel.morespace.controller.FlagOnlyEvent;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.ui.function.search.SearchPagerAdapter;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;

import java.util.ArrayList;
import java.util.List;

public class LandingSearchFragment extends TransitionBaseActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private RelativeLayout tabFrame;

    private Subscriber<FlagOnlyEvent> searchStateListener = new Subscriber<FlagOnlyEvent>() {
        @Override
        public void onEvent(FlagOnlyEvent event) {
            // A disabled flag calls setupTabs, which installs a new adapter holding new fragment
            // instances.
            if (!event.enabled) {
                setupTabs();
            } else {
                tabFrame.setBackgroundColor(
                        getResources().getColor(R.color.search_view_open));
            }
        }
    };

    /**
     * Creates new instances of both fragments on every call; the offscreen limit of 2 keeps both
     * tabs attached while switching between them.
     */
    public void setupTabs() {
        List<TransitionBaseActivity> fragments = new ArrayList<>();
        fragments.add(new SearchSpaceFragment());
        fragments.add(new SearchTopicFragment());
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new SearchPagerAdapter(getChildFragmentManager(),
                fragments, "tag_landing"));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_landing_search, container, false);
        tabLayout = (TabLayout) layout.findViewById(R.id.search_tabLayout);
        viewPager = (ViewPager) layout.findViewById(R.id.search_viewPager);
        tabFrame = (RelativeLayout) layout.findViewById(R.id.search_tabLayout_frame);
        // The tabs are built before the view is returned, ahead of any event that could rebuild
        // them.
        setupTabs();
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getInstance().register(searchStateListener);
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(searchStateListener);
        super.onDestroyView();
    }
}
