/*
 * Shows categories of spaces as swipeable pages, each a three-column grid, under a strip of large
 * titles that cross-fades and slides half a screen width per page as the pager moves. Categories
 * arrive page by page from requestCategories. Each accepted reply appends to titles,
 * gradientColors and sixSpaces in appendCategories, then addTitleViews renders only the new
 * titles, then the pager adapter is notified. Every scroll step posts a DimensionEvent. Selecting
 * the middle loaded page fetches the next page, and pull-to-refresh clears the three lists and
 * bumps generation so replies to earlier requests are dropped.
 */
package com.calmevel.morespace.integration;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter2.SpaceDelegate;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.CategoriesRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.SpaceCategoriesResponse;
import com.calmevel.morespace.network.response.model.Categories;
import com.calmevel.morespace.network.response.model.SixSpace;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.views.AlphaTextView;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LandingFragment extends TransitionBaseActivity {
    private KoalaSwipeRefreshLayout refreshLayout;
    /**
     * Chunks of at most six spaces, appended per category in arrival order; the pager page at
     * index n shows the chunk at index n here.
     */
    private List<SixSpace> sixSpaces;
    private LinearLayout titleLayout;
    private ViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;
    /**
     * One name per category; its size is the pager's page count and the number of views the title
     * strip ends up holding.
     */
    private List<String> titles;
    /**
     * Begin and end colour pair for each category, stored at the same index as its title.
     */
    private List<int[]> gradientColors;
    /**
     * Next page number to request; starts at 1 and advances only when a reply brings at least one
     * category.
     */
    private int page = 1;
    private boolean hasMore;
    /**
     * Set when a request is sent and cleared only by a reply of the current generation, so
     * onPageSelected sends no second request meanwhile.
     */
    private boolean loading;
    /**
     * Incremented on each refresh; a reply whose captured value differs from this is ignored
     * entirely.
     */
    private int generation;
    /**
     * Number of titles already added to titleLayout, which keeps it equal to the strip's child
     * count.
     */
    private int renderedCount = 0;
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Cross-fade the current title into the next one while swiping
            if (position < titleLayout.getChildCount() - 1) {
                // When position is the last title there is no page after it, so its alpha stays as
                // it was set when it was the next page.
                AlphaTextView prePage = (AlphaTextView) titleLayout.getChildAt(position);
                prePage.setmAlpha(1 - positionOffset);
            }

            if (position + 1 <= titleLayout.getChildCount() - 1) {
                AlphaTextView nextPage = (AlphaTextView) titleLayout.getChildAt(position + 1);
                nextPage.setmAlpha(positionOffset);
            }

            // Each full page moves the strip half a screen width: on a 1080-pixel screen, position
            // 2 with 540 pixels of offset scrolls to 1080 * 2 / 2 + 270 = 1350.
            titleLayout.scrollTo(
                    ScreenUtils.getScreenWidth() * position / 2 + positionOffsetPixels / 2, 0);

            // Posted on every scroll callback with the position, the offset and the whole colour
            // list rather than just the current pair.
            EventBus.getInstance().post(new DimensionEvent(position, positionOffset, gradientColors));
        }

        @Override
        public void onPageSelected(int state) {
            // state holds the selected page index. With 50 titles loaded, selecting page 25 (50 /
            // 2) requests the next page, but only if the server reported more and no request is
            // pending.
            if (state == titles.size() / 2 && hasMore && !loading) {
                requestCategories(page);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_landing, container, false);
        // The lists are recreated with each new view, so nothing from a previous view carries
        // over.
        sixSpaces = new CopyOnWriteArrayList<>();
        titles = new CopyOnWriteArrayList<>();
        gradientColors = new CopyOnWriteArrayList<>();

        refreshLayout = (KoalaSwipeRefreshLayout) layout.findViewById(R.id.sr);
        titleLayout = (LinearLayout) layout.findViewById(R.id.landing_title_layout);
        viewPager = (ViewPager) layout.findViewById(R.id.landing_view_pager);
        pagerAdapter = new CategoryPagerAdapter();
        viewPager.addOnPageChangeListener(pageListener);
        viewPager.setAdapter(pagerAdapter);

        HorizontalScrollView landScroll = (HorizontalScrollView) layout.findViewById(R.id.land_scroll);
        landScroll.setHorizontalScrollBarEnabled(false);
        // The title strip only follows the pager; user touches are swallowed
        landScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh empties all shared lists and both views before resetting the counters,
                // so addTitleViews and the adapter start again from index 0.
                sixSpaces.clear();
                titles.clear();
                gradientColors.clear();
                titleLayout.removeAllViews();
                viewPager.removeAllViews();

                page = 1;
                renderedCount = 0;
                // Bumping generation makes any reply still in flight return early without touching
                // the new lists.
                generation++;
                // Setting the same adapter again makes the pager rebuild its pages from the now
                // empty count.
                viewPager.setAdapter(pagerAdapter);
                requestCategories(page);
            }
        });
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The spinner is shown before the first request; a current-generation reply turns it off.
        refreshLayout.setRefreshing(true);
        requestCategories(page);
    }

    /**
     * Appends one title view for each title from renderedCount to the end, so each call after a
     * reply adds only the newly arrived categories. The margins place neighbouring titles half a
     * screen width apart, matching the scroll step in onPageScrolled.
     */
    private void addTitleViews() {
        for (int i = renderedCount; i < titles.size(); i++) {
            AlphaTextView tv = new AlphaTextView(getContext());
            tv.setText(titles.get(i));
            tv.setTextSize(36);
            tv.setTextColor(getResources().getColor(R.color.black));
            int width = ScreenUtils.measureWidth(tv);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins space the titles so the strip scrolls half a screen per page
            int margin;
            if (i != 0) {
                if (i - 1 >= 0) {
                    // Relies on the strip holding exactly i children at this point, which
                    // renderedCount guarantees.
                    AlphaTextView preView = (AlphaTextView) titleLayout.getChildAt(i - 1);
                    LinearLayout.LayoutParams preLp = (LinearLayout.LayoutParams) preView.getLayoutParams();
                    int preWidth = ScreenUtils.measureWidth(preView);
                    // A previous title with right margin 0 was the last of an earlier batch, so
                    // this title supplies the gap itself: screen 1080, previous width 300 and this
                    // width 200 give (1080 - 300 - 200) / 2 = 290.
                    margin = preLp.rightMargin == 0 ? (ScreenUtils.getScreenWidth() - preWidth - width) / 2 : 0;
                } else {
                    margin = 0;
                }
                // Only the first title starts visible; the others fade in through onPageScrolled.
                tv.setmAlpha(0);
            } else {
                // Centres the first title: screen 1080 and width 300 give (1080 - 300) / 2 = 390.
                margin = (ScreenUtils.getScreenWidth() - width) / 2;
                tv.setmAlpha(1);
            }
            int rightMargin;
            if (i + 1 < titles.size()) {
                AlphaTextView nextView = new AlphaTextView(getContext());
                nextView.setText(titles.get(i + 1));
                nextView.setTextSize(36);
                nextView.setTextColor(getResources().getColor(R.color.black));
                int nextWidth = ScreenUtils.measureWidth(nextView);
                // Measures the next title with a throwaway view: screen 1080, this width 300 and
                // next width 200 give 390 - 100 = 290.
                rightMargin = (ScreenUtils.getScreenWidth() - width) / 2 - nextWidth / 2;
            } else {
                // The current last title gets no right margin; the first title of the next batch
                // sees that and adds its own left margin.
                rightMargin = 0;
            }

            lp.setMargins(margin, 0, rightMargin, 0);
            titleLayout.addView(tv, lp);
        }
        renderedCount = titles.size();
    }

    /**
     * Builds each page on demand as a new three-column grid of spaces; the returned RecyclerView
     * itself is the page key.
     */
    private class CategoryPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The list is handed to the adapter empty, filled below, then announced with
            // notifyDataSetChanged.
            List<Object> tagSpaces = new CopyOnWriteArrayList<>();
            RecyclerView recyclerView = new RecyclerView(container.getContext());
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
            recyclerView.setLayoutManager(layoutManager);

            MoreAdapter adapter = new MoreAdapter();
            adapter.register(Space.class, new SpaceDelegate());
            adapter.setItems(tagSpaces);
            recyclerView.setAdapter(adapter);

            // An index beyond sixSpaces, or a chunk without a space list, leaves the grid empty
            // instead of failing.
            if (position < sixSpaces.size() && sixSpaces.get(position).spaces != null) {
                tagSpaces.addAll(sixSpaces.get(position).spaces);
            }

            container.addView(recyclerView);
            adapter.notifyDataSetChanged();
            return recyclerView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Removes the same view that instantiateItem added and returned.
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            // The page count follows titles, not sixSpaces, which is why instantiateItem checks
            // the index.
            return titles.size();
        }
    }

    /**
     * Turns each category into one title, one colour pair and its space chunks. A category with 13
     * spaces adds chunks of 6, 6 and 1; an empty one adds a single SixSpace with no spaces
     * assigned.
     */
    private void appendCategories(List<Categories> categories) {
        for (Categories category : categories) {
            titles.add(category.name);
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse, which stops the rest of the batch.
            gradientColors.add(new int[]{Color.parseColor(category.begin_color),
                    Color.parseColor(category.end_color)});

            // Split each category's spaces into pages of six
            List<Space> spaces = new ArrayList<>();
            if (category.spaces.isEmpty()) {
                sixSpaces.add(new SixSpace());
            } else {
                for (int j = 0; j < category.spaces.size(); j++) {
                    spaces.add(category.spaces.get(j));
                    // A full chunk is stored and a new list is started, so chunks never share a
                    // list.
                    if (spaces.size() == 6) {
                        SixSpace space = new SixSpace();
                        space.spaces = spaces;

                        spaces = new ArrayList<>();
                        sixSpaces.add(space);
                    }
                }
                // Stores the remainder left after the last full chunk.
                if (spaces.size() > 0) {
                    SixSpace space = new SixSpace();
                    space.spaces = spaces;
                    sixSpaces.add(space);
                }
            }
        }

    }

    /**
     * Sends one categories request for the given page, asking for 50 per page and passing
     * spaces_size 6.
     */
    private void requestCategories(int page) {
        loading = true;
        // Captured now so the reply can tell whether a refresh happened in between.
        final int requestGeneration = generation;
        CategoriesRequest request = new CategoriesRequest();
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "50");
        request.addParams("spaces_size", "6");
        new RequestLogic.Builder().setTaskId("categories_space")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SpaceCategoriesResponse>() {
                    @Override
                    protected void onResponse(SpaceCategoriesResponse response) {
                        handleResponse(response);
                    }

                    protected void handleResponse(SpaceCategoriesResponse response) {
                        // A stale reply returns before clearing loading or the spinner; the newer
                        // request's reply handles both.
                        if (requestGeneration != generation) {
                            return;
                        }
                        loading = false;
                        if (response.respCode == 0) {
                            hasMore = response.meta.more;
                            // An empty category list leaves page, views and adapter unchanged but
                            // still updates hasMore.
                            if (!response.categories.isEmpty()) {
                                LandingFragment.this.page++;
                                appendCategories(response.categories);
                                addTitleViews();
                                pagerAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // On failure page keeps its value, so the same page is requested again
                            // at the next middle-page selection.
                            ErrorMessages.handleError(response.respError.code);
                        }
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .execute();
    }
}
