/*
 * Pull-to-refresh layout that stops intercepting a gesture once it drifts sideways beyond the
 * touch slop, so horizontally scrolling children keep receiving it. Only the attribute constructor
 * exists, so it is built from XML.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class KoalaSwipeRefreshLayout extends SwipeRefreshLayout {

    private int touchSlop;

    private float downX;

    public KoalaSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context,attrs);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                // Remembers where the gesture began; each later MOVE event is measured against
                // this X.
                downX = MotionEvent.obtain(ev).getX();
            } break;

            case MotionEvent.ACTION_MOVE: {
                float curX = ev.getX();

                // horizontal drags are left to the children
                if (Math.abs(curX - downX) > touchSlop) {
                    // Example: with a slop of 8 px, a finger moved 12 px sideways gives 12 > 8, so
                    // false is returned and the refresh logic never sees this event; moves staying
                    // within 8 px of the start still reach super.
                    return false;
                }
            } break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
