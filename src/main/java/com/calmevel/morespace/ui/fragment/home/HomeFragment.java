/*
 * Hosts the home screen's two pages in a ViewPager, with the recommended list at index 0 and the
 * latest list at index 1, and binds them to tabs inside the host activity's toolbar. onCreateView
 * must find the pager before initToolbar, which ties the toolbar's TabLayout to it. initToolbar
 * must in turn run before setupPages, which uses that TabLayout. The toolbar's message dot is
 * driven by the bus: a HomeRefreshEvent shows it unless the latest page is current, and selecting
 * the latest page hides all dots. A ReloadTabsEvent rebuilds both pages.
 */
package com.calmevel.morespace.ui.fragment.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.MarkerEvent;
import com.calmevel.morespace.ui.function.search.SearchActivity;
import com.calmevel.morespace.ui.function.search.SearchPagerAdapter;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.MyToolbar;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends TransitionBaseActivity {

    private MyToolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Rebuilds the pages with new fragment instances and a new adapter whenever a ReloadTabsEvent
     * arrives on the bus.
     */
    Subscriber<ReloadTabsEvent> reloadTabsSubscriber = new Subscriber<ReloadTabsEvent>() {
        @Override
        public void onEvent(ReloadTabsEvent event) {
            setupPages();
        }
    };

    private Subscriber<HomeRefreshEvent> tabResetListener = new Subscriber<HomeRefreshEvent>() {
        @Override
        public void onEvent(HomeRefreshEvent event) {
            // Index 1 is the latest page; when the user is already on it no dot is shown.
            if (viewPager.getCurrentItem() != 1) {
                toolbar.showMessageDot();
            }
        }
    };

    private void initToolbar() {
        // The toolbar belongs to the host activity, so the activity is cast and the "tab" config
        // is reapplied each time this fragment takes the toolbar over.
        toolbar = ((HomeActivity)getActivity()).getToolbar();
        toolbar.setConfig("tab");
        tabLayout = toolbar.getTabLayout();
        tabLayout.setupWithViewPager(viewPager); //tab设置viewpager

        toolbar.setRightIcon(R.mipmap.icon_search, R.color.black, new View.OnClickListener() { //搜索
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), SearchActivity.class);
                getContext().startActivity(intent);
            }
        });
        toolbar.setLeftIcon(R.mipmap.icon_drawer, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer icon only posts a MarkerEvent; whatever subscribes to it decides the
                // outcome.
                EventBus.getInstance().post(new MarkerEvent());
            }
        });
    }

    public void setupPages() {
        List<TransitionBaseActivity> fragments = new ArrayList<>();
        RecommendFragment recomend = new RecommendFragment();
        LatestTopicsFragment latest = new LatestTopicsFragment();
        fragments.add(recomend);
        fragments.add(latest);
        // A limit of 2 keeps both pages alive off screen, so neither list is rebuilt or reloaded
        // while switching tabs.
        viewPager.setOffscreenPageLimit(2);
        SearchPagerAdapter homeAdapter = new SearchPagerAdapter(getChildFragmentManager(), fragments, "tag_home");

        viewPager.setAdapter(homeAdapter);
        // Binding again after setAdapter lets the tabs pick up the new adapter's pages.
        tabLayout.setupWithViewPager(viewPager);

        // setupPages can run many times through ReloadTabsEvent; removing the old listener first
        // keeps exactly one attached.
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 1) { // 最新tab
                    toolbar.hideAllDots();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.tab_slider_view_page);
        initToolbar();
        setupPages();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EventBus.getInstance().register(reloadTabsSubscriber);
        EventBus.getInstance().register(tabResetListener);
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        // Android passes true when the fragment becomes hidden, whatever the parameter is called,
        // so the toolbar setup reruns each time the fragment is shown again.
        if (!isVisibleToUser) {
            initToolbar();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
