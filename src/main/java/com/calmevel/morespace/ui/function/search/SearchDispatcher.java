/*
 * Keeps the latest query and posts it once as a FlagTextEvent, with a flag equal to isUserSearch,
 * after 350 ms pass with no newer submission.
 */
package com.calmevel.morespace.ui.function.search;

import android.os.Handler;

import com.calmevel.morespace.controller.FlagTextEvent;
import com.calmevel.morespace.util.event.EventBus;

/**
 * Debounces query changes and posts the latest query as a search event.
 */
public class SearchDispatcher implements Runnable {
    private String query;
    private Handler handler = new Handler();
    private boolean isUserSearch;

    public SearchDispatcher(boolean isUserSearch) {
        this.isUserSearch = isUserSearch;
    }

    public void submitQuery(String query) {
        this.query = query;
        // Cancelling the pending run restarts the wait. Submissions at 0, 100 and 200 ms give a
        // single post at 550 ms that carries the third query.
        this.handler.removeCallbacks(this);
        this.handler.postDelayed(this, 350);
    }

    @Override
    public void run() {
        if (!this.isUserSearch) {
            EventBus.getInstance().post(new FlagTextEvent(false, this.query));
        } else {
            EventBus.getInstance().post(new FlagTextEvent(true, this.query));
        }
    }
}
