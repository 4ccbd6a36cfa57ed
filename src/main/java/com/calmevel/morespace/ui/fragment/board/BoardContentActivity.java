package com.calmevel.morespace.ui.fragment.board;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.TransitionBaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.views.MyToolbar;

/**
 * Shows one BoardDetailFragment under a toolbar titled from the "intent_toolbar_titile" extra. The
 * fragment reads that extra and "intent_board_id" from this activity's intent.
 */
public class BoardContentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_detail);
        // The key is spelled "titile", and every sender must use that exact spelling.
        String toolbarTitile = getIntent().getStringExtra("intent_toolbar_titile");

        MyToolbar toolbar = (MyToolbar)findViewById(R.id.toolbar);
        toolbar.setConfig("title");
        toolbar.setTitle(toolbarTitile);
        toolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The cast holds because BoardDetailFragment extends TransitionBaseActivity.
        TransitionBaseActivity fragment =(TransitionBaseActivity) Fragment.instantiate(MainApplication.getInstance(), BoardDetailFragment.class.getName());
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(R.id.fragment_content, fragment, BoardDetailFragment.class.getName()).show(fragment).commit();
    }
}
