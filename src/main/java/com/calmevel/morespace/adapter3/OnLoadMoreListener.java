/*
 * Scroll listener that asks subclasses for more data when a downward scroll brings the last item
 * of a LinearLayoutManager list into view. onScrolled first calls onScrolledHook, then, for dy
 * greater than 0, compares the last visible position with the item count. When they meet and
 * loading is false, it calls canLoadMore and then onLoadMore and onLoadFinished one after the
 * other. removeFooters lets subclasses strip Footer rows from their data list.
 */
package com.calmevel.morespace.adapter3;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.calmevel.morespace.network.response.model.Footer;

import java.util.List;

public abstract class OnLoadMoreListener extends RecyclerView.OnScrollListener {
    private int lastVisible;
    /**
     * Item count at which canLoadMore last returned false; the check is not repeated until the
     * count changes.
     */
    private int previousPosition;
    /**
     * Only read in this class: while it is true, reaching the end starts nothing.
     */
    public boolean loading;

    /**
     * Removes Footer items in place and returns the same list. Callers pass copy-on-write lists,
     * whose iterators do not support remove, so each footer is removed through the list while
     * iterating over its snapshot.
     */
    public List<Object> removeFooters(List<Object> list) {
        for (Object item : list) {
            if (item instanceof Footer) {
                list.remove(item);
            }
        }
        return list;
    }

    public abstract void onLoadMore(View view);

    public abstract boolean canLoadMore();

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Only the start of a drag triggers onLoadStart; the idle and settling states are ignored.
        switch (newState) {
            case RecyclerView.SCROLL_STATE_DRAGGING:
                onLoadStart();
        }
    }

    public void onLoadStart() {
    }

    public void onScrolledHook(RecyclerView recyclerView, int dx, int dy) {
    }

    public abstract void onLoadFinished(View view);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        onScrolledHook(recyclerView, dx, dy);
        // Upward scrolls and a dy of 0 never trigger a load.
        if (dy > 0) { //check for scroll down
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                        .getLayoutManager();
                lastVisible = layoutManager
                        .getItemCount();
                // Holds the last visible item position. For example, with 20 items and position 19
                // on screen, 19 + 1 == 20, so the end has been reached.
                int firstVisible = layoutManager
                        .findLastVisibleItemPosition();
                int footerIndex = lastVisible = layoutManager
                        .getItemCount();
                // previousPosition blocks repeated canLoadMore calls at one count: if canLoadMore
                // returns false at 20 items, further scrolls at 20 do nothing until the count
                // changes, for example to 21.
                if (previousPosition != footerIndex && firstVisible + 1 == footerIndex && !loading) {
                    if (canLoadMore()) {
                        onLoadMore(recyclerView);
                        // onLoadFinished runs as soon as onLoadMore returns; it does not wait for
                        // any work that onLoadMore starts.
                        onLoadFinished(recyclerView);
                    } else {
                        previousPosition = footerIndex;
                    }
                }


            } else {
                // Other layout managers only log an error, and no load is triggered.
                Log.e("OnLoadMoreListener",
                        "The OnLoadMoreListener only support LinearLayoutManager");
            }
        }


    }
}
