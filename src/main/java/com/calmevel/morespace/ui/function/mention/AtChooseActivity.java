/*
 * Hosts a user-search fragment and sends every edit of the search box to a SearchDispatcher as a
 * query. The int extra "intent_at_tag" is handed to the fragment, and the toolbar's back icon
 * closes the screen.
 */
package com.calmevel.morespace.ui.function.mention;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.ui.function.search.SearchDispatcher;
import com.calmevel.morespace.ui.function.search.SearchUserFragment;
import com.calmevel.morespace.views.MyToolbar;

public class AtChooseActivity extends BaseActivity {

    /**
     * Created in onCreate before the watcher is attached to the edit text, so afterTextChanged
     * never runs while this is null.
     */
    private SearchDispatcher searchController;

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Sends the whole current text on every change, including a deletion down to an empty
            // string, with no delay or filtering.
            searchController.submitQuery(s.toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_at_choose);
        searchController = new SearchDispatcher(false);
        SearchUserFragment userFragment =
                SearchUserFragment.newInstance(getIntent().getIntExtra("intent_at_tag", -1));
        getSupportFragmentManager().beginTransaction().add(R.id.frame_search, userFragment, SearchUserFragment.class.getName()).show(userFragment).commit();
        ((EditText) findViewById(R.id.search_edit)).addTextChangedListener(searchWatcher);
        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setConfig("title");
        toolbar.setTitle(R.string.search_who);
        toolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
