/*
 * Shows a bottom share sheet and passes a TopicDetailResponse to the ShareCallback method that
 * matches the tapped row. The constructor inflates and wires five rows. It then hides the two wx
 * rows, or the weibo row, when the app's manifest meta-data has no non-blank app id for them. show
 * tags every row with the response to share and sizes the window. The single click listener reads
 * that tag back, calls the callback if there is one, and always dismisses.
 */
package com.calmevel.morespace.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.TopicDetailResponse;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;

public class SharePopupDialog {
    private ShareCallback callback;
    private Dialog dialog;
    /**
     * All five rows share one click listener and carry the current response as a tag.
     */
    private LinearLayout wxFriendLayout, wxMomentLayout, weiboLayout, moreLayout, copyLinkLayout;

    public interface ShareCallback {
        void onWxFriend(TopicDetailResponse response);
        void onWxMoment(TopicDetailResponse response);
        void onWeibo(TopicDetailResponse response);
        void onMore(TopicDetailResponse response);
        void onCopyLink(TopicDetailResponse response);
    }

    public SharePopupDialog(Activity activity, ShareCallback callback) {
        this.callback = callback;
        View contentView = activity.getLayoutInflater().inflate(R.layout.popup_share_view, null);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(contentView);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null if a row is clicked before show has tagged it.
                TopicDetailResponse tdr = (TopicDetailResponse) v.getTag(R.id.icc_rv_click_id);
                if (SharePopupDialog.this.callback != null) {
                    switch (v.getId()) {
                        case R.id.layout_share_wx_friend:
                            SharePopupDialog.this.callback.onWxFriend(tdr);
                            break;
                        case R.id.layout_share_wx_moment:
                            SharePopupDialog.this.callback.onWxMoment(tdr);
                            break;
                        case R.id.layout_share_wb:
                            SharePopupDialog.this.callback.onWeibo(tdr);
                            break;
                        case R.id.layout_share_more:
                            SharePopupDialog.this.callback.onMore(tdr);
                            break;
                        case R.id.layout_copy_link:
                            SharePopupDialog.this.callback.onCopyLink(tdr);
                            break;
                    }
                }
                // Runs for every row, with or without a callback.
                dismiss();
            }
        };
        wxFriendLayout = (LinearLayout) contentView.findViewById(R.id.layout_share_wx_friend);
        wxFriendLayout.setOnClickListener(clickListener);
        wxMomentLayout = (LinearLayout) contentView.findViewById(R.id.layout_share_wx_moment);
        wxMomentLayout.setOnClickListener(clickListener);
        weiboLayout = (LinearLayout) contentView.findViewById(R.id.layout_share_wb);
        weiboLayout.setOnClickListener(clickListener);
        moreLayout = (LinearLayout) contentView.findViewById(R.id.layout_share_more);
        moreLayout.setOnClickListener(clickListener);
        copyLinkLayout = (LinearLayout) contentView.findViewById(R.id.layout_copy_link);
        copyLinkLayout.setOnClickListener(clickListener);

        // Uses the application instance, not the activity, to read this package's meta-data.
        MainApplication context = MainApplication.getInstance();
        try {
            // Both ids come from the application's manifest meta-data. When no meta-data exists,
            // metaData is null and this line throws, which skips all hiding below.
            String wxAppId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_app_id");
            String wbAppId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_app_id");
            // Hides both wx rows together, since they depend on the same app id.
            if (TextFormatter.isBlank(wxAppId)) {
                wxFriendLayout.setVisibility(View.GONE);
                wxMomentLayout.setVisibility(View.GONE);
            }
            if (TextFormatter.isBlank(wbAppId)) {
                weiboLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }


    /**
     * Call this for each share so the rows report the current response. Visibility set in the
     * constructor is not touched here, so hidden rows stay hidden.
     */
    public void show(TopicDetailResponse tdr) {
        wxFriendLayout.setTag(R.id.icc_rv_click_id, tdr);
        wxMomentLayout.setTag(R.id.icc_rv_click_id, tdr);
        weiboLayout.setTag(R.id.icc_rv_click_id, tdr);
        moreLayout.setTag(R.id.icc_rv_click_id, tdr);
        copyLinkLayout.setTag(R.id.icc_rv_click_id, tdr);

        // Applies full screen width, bottom gravity and the sheet animation style on every show.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = ScreenUtils.getScreenWidth();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.PopWindowReply);
        dialogWindow.setAttributes(p);
        dialog.show();
    }
}
