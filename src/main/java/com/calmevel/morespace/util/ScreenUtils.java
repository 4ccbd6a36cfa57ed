package com.calmevel.morespace.util;

import android.util.DisplayMetrics;
import android.view.View;

import com.calmevel.morespace.MainApplication;

/**
 * Screen size and unit conversions, taken from the application's display metrics.
 */
public class ScreenUtils {

    private static DisplayMetrics getMetrics() {
        return MainApplication.getInstance().getResources().getDisplayMetrics();
    }

    public static int dpToPx(int dp) {
        return dpToPx((float) dp);
    }

    public static int dpToPx(float dp) {
        return (int) (dp * getMetrics().density + 0.5f);
    }

    /**
     * Pixel size of a dimension resource.
     */
    public static int getDimensionPixels(int dimenRes) {
        return MainApplication.getInstance().getResources().getDimensionPixelSize(dimenRes);
    }

    public static int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getMetrics().heightPixels;
    }

    /**
     * Width the view wants when nothing limits it.
     */
    public static int measureWidth(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        return view.getMeasuredWidth();
    }
}
