/*
 * Shows an image carousel whose appearance is decided entirely by stored settings: nothing on
 * screen changes until start() reads them, builds every page view up front from the image loader,
 * and lays a title, subtitle, ad mark and dot row over the pager's bottom edge. Each page
 * selection, whether from a swipe or from autoplay, goes through showPage, which looks up that
 * position's title, subtitle, ad flag and dot. Autoplay is a task that posts itself again on the
 * main thread every delayTime milliseconds until it is removed.
 */
package com.calmevel.morespace.views.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.views.banner.listener.OnBannerPageChangeListener;
import com.calmevel.morespace.views.banner.loader.BannerImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto-playing image carousel: a ViewPager whose pages come from a BannerImageLoader, with the
 * page's title, subtitle and ad mark and a row of page dots over its bottom edge. The setters
 * only store; start() builds the pages. After the last page autoplay goes back to the first.
 */
public class BannerView extends FrameLayout {

    /**
     * Banner styles: 0 shows no dots, 1 and 2 dots only, 3 to 5 dots and titles.
     */
    private static final int STYLE_NOT_INDICATOR = 0;
    /**
     * Any style at or above this value shows the title and subtitle.
     */
    private static final int STYLE_FIRST_TITLE = 3;

    /**
     * Dot row gravities: 5 left, 6 center, 7 right.
     */
    private static final int GRAVITY_LEFT = 5;
    /**
     * Any indicatorGravity other than left or center puts the dots on the right.
     */
    private static final int GRAVITY_CENTER = 6;

    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private TextView titleView;
    private TextView subTitleView;
    private TextView adView;

    /**
     * These lists are read by index in start() and showPage, and may be of different lengths; a
     * missing title or ad flag just shows nothing.
     */
    private List<String> images = new ArrayList<>();
    private List<Boolean> adFlags = new ArrayList<>();
    private List<String> titles = new ArrayList<>();
    private List<String> subTitles = new ArrayList<>();
    /**
     * Style 1 shows dots but no titles.
     */
    private int bannerStyle = 1;
    private int bannerAnimation = BannerConfig.DEFAULT;
    private boolean autoPlay = true;
    private int delayTime = 2000;
    private int indicatorGravity = GRAVITY_CENTER;
    private BannerImageLoader imageLoader;
    private OnBannerPageChangeListener listener;

    /**
     * Bound to the main looper so playTask changes the ViewPager on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable playTask = new Runnable() {
        @Override
        public void run() {
            int count = images.size();
            if (count > 1) {
                // With 3 images and page 2 showing, (2 + 1) % 3 = 0, so autoplay wraps to the
                // first page. With one image or none, the task neither moves nor posts again,
                // which ends the loop.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count);
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        viewPager = new ViewPager(context);
        // Added first so the bottom overlay, added later, is drawn on top of the pages.
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout bottomLayout = new LinearLayout(context);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(10);
        bottomLayout.setPadding(padding, padding, padding, padding);

        adView = new TextView(context);
        adView.setText(R.string.ad);
        adView.setTextColor(Color.WHITE);
        adView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        adView.setVisibility(GONE);
        bottomLayout.addView(adView);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine(true);
        bottomLayout.addView(titleView);

        subTitleView = new TextView(context);
        subTitleView.setTextColor(Color.WHITE);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subTitleView.setSingleLine(true);
        bottomLayout.addView(subTitleView);

        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.addView(indicatorLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        addView(bottomLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        // Keeps the overlay in step with the page, whether it was swiped or moved by autoplay.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
    }

    /**
     * Stored as given; it takes effect only on the next start().
     */
    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setAdFlags(List<Boolean> adFlags) {
        this.adFlags = adFlags;
    }

    public void setTitles(List<String> titles, List<String> subTitles) {
        this.titles = titles;
        this.subTitles = subTitles;
    }

    public void setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
    }

    /**
     * BannerConfig.DEFAULT is the only transition: the plain slide, with no page transformer.
     */
    public void setBannerAnimation(int bannerAnimation) {
        this.bannerAnimation = bannerAnimation;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Milliseconds each page stays before autoplay moves on.
     */
    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void setIndicatorGravity(int indicatorGravity) {
        this.indicatorGravity = indicatorGravity;
    }

    public void setImageLoader(BannerImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setOnBannerListener(OnBannerPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Builds one page per image, the dots, and shows the first page. Autoplay starts when it is
     * on.
     */
    public void start() {
        // Drops any pending autoplay step so it cannot move the pager while the adapter and dots
        // are being replaced.
        stopAutoPlay();
        final List<View> pages = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            // start() needs an image loader; without one this throws once there is at least one
            // image.
            View page = imageLoader.createView(getContext());
            // Only ImageView pages get an image loaded; another view returned by createView is
            // shown as the loader built it.
            if (page instanceof ImageView) {
                imageLoader.displayImage(getContext(), images.get(i), (ImageView) page);
            }
            // A per-iteration copy, so each page's click reports its own index.
            final int position = i;
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPageClick(position);
                    }
                }
            });
            pages.add(page);
        }
        if (bannerAnimation == BannerConfig.DEFAULT) {
            viewPager.setPageTransformer(false, null);
        }
        // The pages already exist, so the adapter only attaches and detaches them; nothing is
        // built lazily.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        // Cleared first so calling start() again does not add a second row of dots.
        indicatorLayout.removeAllViews();
        if (indicatorGravity == GRAVITY_LEFT) {
            indicatorLayout.setGravity(Gravity.LEFT);
        } else if (indicatorGravity == GRAVITY_CENTER) {
            indicatorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            indicatorLayout.setGravity(Gravity.RIGHT);
        }
        indicatorLayout.setVisibility(bannerStyle == STYLE_NOT_INDICATOR ? GONE : VISIBLE);
        for (int i = 0; i < pages.size(); i++) {
            View dot = new View(getContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.WHITE);
            // Each dot is a 6 dp white circle with 3 dp on each side, so every page adds 12 dp to
            // the row.
            dot.setBackgroundDrawable(circle);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            indicatorLayout.addView(dot, params);
        }

        // With no pages, nothing is selected and the overlay keeps its earlier text.
        if (!pages.isEmpty()) {
            // A freshly set adapter already leaves the pager on page 0, so this selection reports
            // no page change, and showPage is called directly.
            viewPager.setCurrentItem(0, false);
            showPage(0);
        }
        if (autoPlay) {
            startAutoPlay();
        }
    }

    public void startAutoPlay() {
        // Removing first keeps a repeated call from scheduling a second loop that would double the
        // speed.
        handler.removeCallbacks(playTask);
        handler.postDelayed(playTask, delayTime);
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(playTask);
    }

    /**
     * Title, subtitle and ad mark of the page, and the selected dot drawn opaque.
     */
    private void showPage(int position) {
        boolean showTitle = bannerStyle >= STYLE_FIRST_TITLE;
        titleView.setVisibility(showTitle ? VISIBLE : GONE);
        subTitleView.setVisibility(showTitle ? VISIBLE : GONE);
        if (showTitle) {
            titleView.setText(position < titles.size() ? titles.get(position) : null);
            subTitleView.setText(position < subTitles.size() ? subTitles.get(position) : null);
        }
        // A null or missing flag counts as no ad.
        boolean ad = position < adFlags.size() && Boolean.TRUE.equals(adFlags.get(position));
        adView.setVisibility(ad ? VISIBLE : GONE);
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            // Unselected dots stay visible at 40% opacity.
            indicatorLayout.getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density, truncating: at density 1.5, dp(3) is 4.5,
        // which becomes 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
