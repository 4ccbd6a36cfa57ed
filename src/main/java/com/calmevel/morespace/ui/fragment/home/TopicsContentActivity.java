/*
 * Opens a titled screen that hosts a PopularTopicsFragment. The title comes from the
 * "intent_toolbar_titile" extra and is applied only when not blank. The back icon finishes the
 * activity, and the fragment is created by class name and added to the fragment_content container,
 * tagged with that same name.
 */
package com.calmevel.morespace.ui.fragment.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.views.MyToolbar;

public class TopicsContentActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_board_detail);

        String title = getIntent().getStringExtra("intent_toolbar_titile");

        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setConfig("title");
        if(!TextFormatter.isBlank(title)){
            toolbar.setTitle(title);
        }
        toolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // instantiate builds the fragment from its class name with the application context and no
        // arguments.
        TransitionBaseActivity fragment = (TransitionBaseActivity) Fragment.instantiate(MainApplication.getInstance(), PopularTopicsFragment.class.getName());

        getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_content, fragment, PopularTopicsFragment.class.getName())
            .show(fragment)
            .commit();
    }
}
