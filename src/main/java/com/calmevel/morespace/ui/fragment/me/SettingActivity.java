/*
 * Presents a settings screen as a RecyclerView of option rows and spacer rows and carries out what
 * each row does. SettingAdapter fills its row list once, in its constructor, from the login token,
 * MainApplication.enabled, the available Weibo and WeChat logins and the admin role. onCreate must
 * therefore set isSpaceMember before creating it. Clicks are dispatched by comparing the row title
 * with string resources, and binding status is recomputed from the session's login methods each
 * time a row is bound. Logging out and leaving the space send network requests and restart at
 * another activity, while event bus subscribers forward Weibo and WeChat binding results and
 * refresh the rows.
 */
package com.calmevel.morespace.ui.fragment.me;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.controller.HomeActivity;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.settings.DividerItem;
import com.calmevel.morespace.settings.ListItem;
import com.calmevel.morespace.settings.PlainViewHolder;
import com.calmevel.morespace.settings.SettingItem;
import com.calmevel.morespace.settings.SettingViewHolder;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.LandingActivity;
import com.calmevel.morespace.integration.SpaceEvent;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.HubLeaveSpaceRequest;
import com.calmevel.morespace.network.request.UserExitRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.HubLeaveSpaceResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.ui.function.login.AccountBindingHelper;
import com.calmevel.morespace.ui.function.login.MobileSettingActivity;
import com.calmevel.morespace.ui.function.login.WeiboBindRequest;
import com.calmevel.morespace.ui.function.login.WechatLoginEvent;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.SoleToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity{
    private SettingAdapter adapter;

    /**
     * Copied from MainApplication.enabled in onCreate; buildItems reads it to choose between the
     * leave-space row and the logout row.
     */
    private boolean isSpaceMember;

    /**
     * Shown when cache clearing starts and dismissed by clearCacheDir.
     */
    private LoadingDialog loadingDialog;

    /**
     * Adapter over a list fixed at construction. getItemViewType returns each item's viewType
     * field, and onCreateViewHolder maps 1 to an option row and 2 to a plain spacer.
     */
    private class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ListItem> items = new ArrayList<>();

        SettingAdapter() {
            buildItems();
        }

        /**
         * Shared by every option row. It reads the ListItem that onBindViewHolder stored as the
         * view tag and picks the action by matching its title with string resources, so titles
         * given in buildItems must be exactly these strings.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ListItem listItem = (ListItem) v.getTag();
                // The phone row opens mobile settings only when checked is true, which
                // onBindViewHolder sets from the session's login methods; otherwise the click does
                // nothing.
                if(((SettingItem) listItem).title.equals(getString(R.string.phone))){
                    if(((SettingItem) listItem).checked){
                        Intent intent_phone = new Intent();
                        intent_phone.setClass(SettingActivity.this,MobileSettingActivity.class);
                        startActivity(intent_phone);
                    }
                }else if(((SettingItem) listItem).title.equals(getString(R.string.weibo))){
                    // Weibo and WeChat rows pass their current bound state to
                    // AccountBindingHelper, which decides whether to bind or unbind.
                    AccountBindingHelper.toggleWeiboBinding(((SettingItem) listItem).checked,SettingActivity.this);
                }else if(((SettingItem) listItem).title.equals(getString(R.string.wechat))){
                    AccountBindingHelper.toggleWeChatBinding(((SettingItem) listItem).checked,SettingActivity.this);
                }else if(((SettingItem) listItem).title.equals(getString(R.string.about))){
                    Intent intent_about = new Intent();
                    intent_about.setClass(SettingActivity.this,AboutOurActivity.class);
                    startActivity(intent_about);
                }else if(((SettingItem) listItem).title.equals(getString(R.string.exit))){
                    SettingActivity.this.showLogoutDialog();
                }else if(((SettingItem) listItem).title.equals(getString(R.string.exit_space))){
                    SettingActivity.this.showLeaveSpaceDialog();
                }else if(((SettingItem) listItem).title.equals(getString(R.string.clean_cache))){
                    // The dialog is shown first, and clearing runs 500 ms later on a Handler tied
                    // to the looper of the thread handling the click; clearCacheDir dismisses the
                    // dialog.
                    loadingDialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearCacheDir(FileUtils.getCacheDir());
                        }
                    },500);
                }
            }
        };

        /**
         * Linear search of the current session's login_methods for an entry equal to source.
         * Returns true at the first match and false when none matches or the list is empty.
         */
        private boolean hasLoginMethod(String source){
            boolean result = false;
            SessionResponse response = UserPreferences.getInstance().getCurrentSession(true);
            for(int i=0; i<response.login_methods.size();i++){
                if(response.login_methods.get(i).equals(source)){
                    result=true;
                    return result;
                }
            }
            return result;
        }

        @Override
        public int getItemViewType(int position) {
            return (items.get(position).viewType);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only view types 1 and 2 get a holder; any other value returns null. Type 1 holders
            // get the shared click listener here, once per holder instead of on every bind.
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case 1:
                    viewHolder = new SettingViewHolder(LayoutInflater.from(SettingActivity.this).inflate(R.layout.my_item, parent, false));
                    viewHolder.itemView.setOnClickListener(itemClickListener);
                    break;
                case 2:
                    // A bare view whose height and colour are applied in onBindViewHolder.
                    View view = new View(MainApplication.getInstance());
                    viewHolder = new PlainViewHolder(view);
                    break;
                default:
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // Holders are recycled, so the icon, title colour and switch are reset to defaults on
            // every bind before the title-specific changes below.
            if (holder instanceof SettingViewHolder) {
                SettingItem listItem = (SettingItem) items.get(position);
                holder.itemView.setTag(items.get(position));
                ((SettingViewHolder) holder).titleView.setText(listItem.title);
                ((SettingViewHolder) holder).icon.setVisibility(View.GONE);
                ((SettingViewHolder) holder).titleView.setTextColor(getResources().getColor(R.color.black));
                ((SettingViewHolder) holder).switchView.setVisibility(View.GONE);
                // The do-not-disturb row shows a switch set from the saved preference; its click
                // listener saves the switch's new state and shows the matching toast.
                if(listItem.title.equals(getString(R.string.disturb))){
                    ((SettingViewHolder) holder).enterIcon.setVisibility(View.GONE);
                    ((SettingViewHolder) holder).switchView.setVisibility(View.VISIBLE);
                    boolean status = UserPreferences.getInstance().isDisturbMode();
                    ((SettingViewHolder) holder).switchView.setChecked(status);

                    ((SettingViewHolder) holder).switchView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(((SettingViewHolder) holder).switchView.isChecked()){
                                UserPreferences.getInstance().saveDisturbMode(true);
                                ToastUtil.showResToast(R.string.disturb_true);
                            }else{
                                UserPreferences.getInstance().saveDisturbMode(false);
                                ToastUtil.showResToast(R.string.disturb_flase);
                            }
                        }
                    });
                }else if(listItem.title.equals(getString(R.string.exit))){
                    ((SettingViewHolder) holder).enterIcon.setVisibility(View.GONE);
                    ((SettingViewHolder) holder).titleView.setTextColor(getResources().getColor(R.color.focus));
                }else if(listItem.title.equals(getString(R.string.clean_cache))){
                    ((SettingViewHolder) holder).enterIcon.setVisibility(View.GONE);
                }
                // A blank key means no status text. A non-blank key shows the enter arrow again,
                // overriding the hides above; "clear_cache" shows the formatted cache size, and
                // any other key is treated as a login method name.
                if(TextFormatter.isBlank(listItem.key)){
                    ((SettingViewHolder) holder).statusView.setVisibility(View.GONE);
                } else{
                    ((SettingViewHolder) holder).statusView.setVisibility(View.VISIBLE);
                    ((SettingViewHolder) holder).enterIcon.setVisibility(View.VISIBLE);
                    if(listItem.key.equals("clear_cache")){
                        String cacheSize = FileUtils.formatFileSize(FileUtils.getCacheDir());
                        ((SettingViewHolder) holder).statusView.setText(cacheSize);
                    }else{
                        // For a key k, the status reads bind in black when the session lists k and
                        // unbind in the focus colour otherwise. The checked value set here is what
                        // the click listener later reads.
                        boolean result = hasLoginMethod(listItem.key);
                        if(result){
                            listItem.checked = true;
                            ((SettingViewHolder) holder).statusView.setText(getString(R.string.bind));
                            ((SettingViewHolder) holder).statusView.setTextColor(getResources().getColor(R.color.black));
                        }else{
                            listItem.checked = false;
                            ((SettingViewHolder) holder).statusView.setText(getString(R.string.unbind));
                            ((SettingViewHolder) holder).statusView.setTextColor(getResources().getColor(R.color.focus));
                        }
                    }
                }

            } else if (holder instanceof PlainViewHolder) {
                // Spacer rows become full-width views whose height is the item's spacing in pixels
                // (dpToPx of 20 dp in buildItems), filled with the bg colour.
                int height = ((DividerItem) items.get(position)).spacing;
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT, height);
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.bg));
                holder.itemView.setLayoutParams(layoutParams);
            }
        }

        /**
         * Rebuilds the list from scratch. When logged in with MainApplication.enabled false and
         * both social logins available, it yields eight rows: divider, phone, weibo, wechat,
         * divider, disturb, divider, exit. With enabled true and an admin role it yields three:
         * divider, disturb, divider. Logged out it yields two.
         */
        public void buildItems() {
            items.clear();
            // Account binding rows appear only when a token exists and MainApplication.enabled is
            // false.
            if(UserPreferences.getInstance().getToken()!=null && !MainApplication.enabled){
                items.add(new DividerItem(ScreenUtils.dpToPx(20.0F)));
                items.add(new SettingItem(R.mipmap.ic_phone, getString(R.string.phone)));
                boolean weibo = MainApplication.getInstance().isWeiboLogin();
                boolean wechat = MainApplication.getInstance().isWechatLogin();
                if(weibo){
                    items.add(new SettingItem(R.mipmap.ic_weibo, getString(R.string.weibo)));
                }
                if(wechat){
                    items.add(new SettingItem(R.mipmap.ic_wechat, getString(R.string.wechat)));
                }
            }

            items.add(new DividerItem(ScreenUtils.dpToPx(20.0F)));
            items.add(new SettingItem(R.mipmap.ic_not_disturb, getString(R.string.disturb)));

            if(UserPreferences.getInstance().getToken() !=null){
                items.add(new DividerItem(ScreenUtils.dpToPx(20.0F)));
                // Because isSpaceMember equals MainApplication.enabled, the logout row appears
                // exactly when the binding rows above do.
                if(isSpaceMember){
                    // Admins get no leave-space row at all.
                    boolean isAdmin = UserPreferences.getInstance().getUserRoles().access_admin;
                    if(!isAdmin){
                        items.add(new SettingItem(R.mipmap.ic_info, getString(R.string.exit_space)));
                    }
                }else{
                    items.add(new SettingItem(R.mipmap.ic_info, getString(R.string.exit)));
                }
            }
        }
    }

    /**
     * Deletes a file or an empty or unlistable directory. In each of those cases, and when the
     * path does not exist, it dismisses the loading dialog, shows the success toast and rebinds
     * the rows so the cache size is recomputed. A non-empty directory is only recursed into: its
     * children are handled, but the directory itself is not deleted in that call.
     */
    private void clearCacheDir(File file) {
        if (!file.exists()) {
            loadingDialog.dismiss();
            ToastUtil.showResToast(R.string.clean_success);
            adapter.notifyDataSetChanged();
        }else{
            if (file.isFile()) {
                file.delete();
                loadingDialog.dismiss();
                ToastUtil.showResToast(R.string.clean_success);
                adapter.notifyDataSetChanged();
            }else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files == null || files.length == 0) {
                    file.delete();
                    loadingDialog.dismiss();
                    ToastUtil.showResToast(R.string.clean_success);
                    adapter.notifyDataSetChanged();
                }else {
                    for (File childFile : files) {
                        clearCacheDir(childFile);
                    }
                }
            }
        }
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle(R.string.exit);
        builder.setMessage(String.format(getString(R.string.exit_ask),getString(R.string.my_app_name)));
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserExitRequest userExitRequest = new UserExitRequest();
                RequestLogic task = new RequestLogic.Builder().setTaskId("user_exit")
                        .setRequest(userExitRequest).setListener(new KoalaTaskListener<GeneralResponse>() {

                            @Override
                            protected void onResponse(GeneralResponse base_response) {
                                handleGeneralResponse(base_response);
                            }

                            protected void handleGeneralResponse(GeneralResponse response) {
                                // Saved preferences are cleared whatever respCode the response
                                // carries.
                                UserPreferences.getInstance().clear();
                                Intent intent = new Intent();
                                intent.setClass(SettingActivity.this,HomeActivity.class);
                                // These flags start HomeActivity in a fresh task and clear the
                                // existing one, so back cannot return to the signed-in screens.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }
                        }).build();
                task.execute();
            }
        });
        // Cancel has no action of its own; pressing it just closes the dialog.
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        builder.show();
    }

    private void showLeaveSpaceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle(R.string.exit_space);
        builder.setMessage(getString(R.string.exit_space_ask));
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               leaveSpace();
            }
        });
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    private void leaveSpace() {
        HubLeaveSpaceRequest leaveSpaceRequest = new  HubLeaveSpaceRequest();
        RequestLogic task = new  RequestLogic.Builder().setRequest(leaveSpaceRequest).setTaskId("hub_leave_space").setListener(new KoalaTaskListener<HubLeaveSpaceResponse>() {

            @Override
            protected void onResponse(HubLeaveSpaceResponse base_response) {
                handleLeaveSpaceResponse(base_response);
            }

            protected void handleLeaveSpaceResponse(HubLeaveSpaceResponse response) {
                // On success the saved last space is cleared. A null last_space clears the current
                // space and restarts at LandingActivity in a fresh task. Otherwise the returned
                // space becomes current, this screen closes, and a SpaceEvent carrying the
                // previous space is posted. Failures go to ErrorMessages with the error code.
                if(response.respCode == 0){
                    UserPreferences.getInstance().clearLastSpace();
                    if(response.last_space == null){
                        SpaceController.getInstance().setSpace(null);
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setClass(SettingActivity.this, LandingActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        // Read before setSpace so the event carries the space that was left rather
                        // than the new one.
                        Space oldSpace = SpaceController.getInstance().getSpace();
                        Space space = response.last_space;
                        SpaceController.getInstance().setSpace(space);
                        finish();
                        EventBus.getInstance().post(new SpaceEvent(oldSpace));
                    }
                }else {
                    ErrorMessages.handleError(response.respError.code);
                }
            }

        }).build();
        task.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Must come before the adapter is created, because the adapter constructor builds the rows
        // from it.
        isSpaceMember = MainApplication.enabled;
        loadingDialog = new LoadingDialog(this);

        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.setting));
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new SettingAdapter();
        RecyclerView rv = (RecyclerView) findViewById(R.id.setting_list);
        rv.setLayoutManager(new LinearLayoutManager(SettingActivity.this));
        rv.setAdapter(adapter);

        // Each subscriber registered here is unregistered in onDestroy.
        EventBus.getInstance().register(wechatLoginListener);
        EventBus.getInstance().register(weiboLoginListener);

        EventBus.getInstance().register(refreshListener);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(wechatLoginListener);
        EventBus.getInstance().unregister(weiboLoginListener);
        EventBus.getInstance().unregister(refreshListener);
        super.onDestroy();
    }

    /**
     * Forwards the WeChat authorization code, state and extra from the event to
     * AccountBindingHelper.bindWeChat.
     */
    Subscriber<WechatLoginEvent> wechatLoginListener = new Subscriber<WechatLoginEvent>(){
        @Override
        public void onEvent(WechatLoginEvent event) {
            AccountBindingHelper.bindWeChat(event.code, event.state,event.extra);
        }
    };

    /**
     * Forwards the Weibo token, uid and extra to AccountBindingHelper.bindWeibo.
     */
    Subscriber<WeiboBindRequest> weiboLoginListener = new Subscriber<WeiboBindRequest>(){
        @Override
        public void onEvent(WeiboBindRequest loginRequest) {
            AccountBindingHelper.bindWeibo(loginRequest.token, loginRequest.uid, loginRequest.extra);
        }
    };

    /**
     * Rebinds every row without rebuilding the list; onBindViewHolder rereads the session's login
     * methods and the cache size, so bind status and size update.
     */
    Subscriber<UserInfoEvent> refreshListener = new Subscriber<UserInfoEvent>(){
        @Override
        public void onEvent(UserInfoEvent event) {
            adapter.notifyDataSetChanged();
        }
    };

}
