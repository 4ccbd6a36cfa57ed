/*
 * Shows a list of account-binding rows under a toolbar with a back arrow. onCreate hands one list
 * to the adapter, then buildAccountRows fills it from stored login state. A phone row offering to
 * bind appears when a token is stored, and an unbind row appears for Weibo and for WeChat when the
 * application reports that login. Clicking a row reaches itemClickListener, which reads the row
 * back from the clicked view's tag.
 */
package com.calmevel.morespace.integration;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter2.UserListItemDelegate;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.UserListItem;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountBindActivity extends BaseActivity {
  private MoreAdapter adapter;
  private List<Object> items;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_integration_account_bind);

    // Rows are appended only later, in buildAccountRows, to this same list that is handed to the
    // adapter.
    items = new CopyOnWriteArrayList<>();

    SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.bind_account);
    toolbar.setNavigationIcon(R.mipmap.icon_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });

    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.integration_account_bind);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    adapter = new MoreAdapter();
    adapter.registerAll();
    // UserListItem rows are drawn by UserListItemDelegate, which is given itemClickListener so
    // that row clicks come back to this activity.
    adapter.register(UserListItem.class, new UserListItemDelegate(itemClickListener));
    recyclerView.setAdapter(adapter);

    adapter.setItems(items);

    buildAccountRows();
  }

  /**
   * Adds between zero and three rows in a fixed order: phone, Weibo, WeChat. For example, with a
   * stored token and only a WeChat login, the list gets two rows: phone labelled bind and WeChat
   * labelled unbind.
   */
  private void buildAccountRows() {
    if (UserPreferences.getInstance().getToken() != null) {
      items.add(new UserListItem(getString(R.string.bind_phone), Gravity.START, true,
          getString(R.string.bind)));
    }
    boolean isWeiboLogin = MainApplication.getInstance().isWeiboLogin();
    boolean isWechatLogin = MainApplication.getInstance().isWechatLogin();
    if (isWeiboLogin) {
      items.add(new UserListItem(getString(R.string.weibo), Gravity.START, true,
          getString(R.string.unbind)));
    }
    if (isWechatLogin) {
      items.add(new UserListItem(getString(R.string.wechat), Gravity.START, true,
          getString(R.string.unbind)));
    }
    // The rows were added straight to the list rather than through the adapter, so the adapter
    // must be told that the whole data set changed before it draws them.
    adapter.notifyDataSetChanged();
  }

  private View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      // Reads back the UserListItem stored on the clicked view under the icc_tag_user_item key.
      UserListItem listItem = (UserListItem) v.getTag(R.id.icc_tag_user_item);
    }
  };
}
