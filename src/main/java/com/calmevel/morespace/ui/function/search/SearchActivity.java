/*
 * Builds the search screen. Each edit of the search box goes to a SearchDispatcher, which waits
 * for typing to pause and then posts the query on the event bus. The result pages inside the added
 * SearchTabsFragment pick the query up from there. Tapping the back area only finishes the
 * activity.
 */
package com.calmevel.morespace.ui.function.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;

public class SearchActivity extends BaseActivity {
    private SearchDispatcher searchDispatcher;
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The whole current text is submitted on every edit, so emptying the box submits an
            // empty string as well.
            SearchActivity.this.searchDispatcher.submitQuery(editable.toString());
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_search);
        // Built with false, so every event it posts has enabled false, which is the only kind the
        // result fragments act on. It is created before the watcher is attached because the
        // watcher calls it.
        this.searchDispatcher = new SearchDispatcher(false);
        ((EditText) findViewById(R.id.search_edit)).addTextChangedListener(this.searchWatcher);
        SearchTabsFragment searchTabsFragment = (SearchTabsFragment) Fragment.instantiate(MainApplication.getInstance(), SearchTabsFragment.class.getName());
        getSupportFragmentManager().beginTransaction().add(R.id.search_content, searchTabsFragment, SearchTabsFragment.class.getName()).show(searchTabsFragment).commit();
        findViewById(R.id.search_back_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchActivity.this.finish();
            }
        });
    }
}
