/*
 * Renders rows of a user list from UserListItem objects. Each row has an optional left icon, a
 * title with per-item gravity, optional right-hand text and an optional arrow. bind writes the
 * row's adapter position back into the item and tags the view with that item, so the single click
 * listener passed to the constructor can read both. The right-hand text has two special cases. On
 * the row titled clean_cache, a blank value shows the current cache size. Text equal to the bind
 * string is drawn black instead of gray.
 */
package com.calmevel.morespace.adapter2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.UserListItem;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.views.MyTextView;

public class UserListItemDelegate implements ItemViewType {

    private View.OnClickListener itemClickListener;

    public UserListItemDelegate(View.OnClickListener clickListener) {
        itemClickListener = clickListener;
    }

    @Override
    public int getType() {
        // Fixed view-type code for user list rows.
        return 25;
    }

    public UserListViewHolder createUserListHolder(LayoutInflater inflater, ViewGroup parent) {
        View userListView = inflater.inflate(R.layout.item_view_user_list, parent, false);
        return new UserListViewHolder(userListView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
         bindUserItem((UserListViewHolder) holder, (UserListItem) item);
    }

    public void bindUserItem(UserListViewHolder holder, UserListItem item) {
        holder.bind(item);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createUserListHolder(inflater, parent);
    }

    class UserListViewHolder extends RecyclerView.ViewHolder {

        ImageView leftIconView;
        MyTextView titleView;
        MyTextView rightInfoView;
        ImageView arrowView;
        LinearLayout titleLayout;
        Context context;

        UserListViewHolder (View itemView) {
            super(itemView);
            context = itemView.getContext();
            leftIconView = (ImageView) itemView.findViewById(R.id.user_list_left_icon);
            titleView = (MyTextView) itemView.findViewById(R.id.user_list_title);
            rightInfoView = (MyTextView) itemView.findViewById(R.id.user_list_right_info);
            arrowView = (ImageView) itemView.findViewById(R.id.user_list_right_arrows);
            titleLayout = (LinearLayout) itemView.findViewById(R.id.user_list_title_layout);
        }

        void bind(UserListItem item) {
            // Mutates the item, so the click listener reading it back from the tag knows which row
            // was tapped.
            item.position = getAdapterPosition();
            titleLayout.setGravity(item.gravity);
            titleView.setText(item.title);
            if (item.isShowRightArrows) {
                arrowView.setVisibility(View.VISIBLE);
                // With the arrow shown, the ALIGN_PARENT_RIGHT rule is removed (a value of 0
                // clears it). Without the arrow, the info text is pinned to the parent's right
                // edge. The params are changed in place on every bind.
                RelativeLayout.LayoutParams visibleArrowParams = (RelativeLayout.LayoutParams)rightInfoView.getLayoutParams();
                visibleArrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            } else {
                arrowView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)rightInfoView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            if (TextFormatter.isBlank(item.rightInfo)) {
                // The special case is matched by the localized title text, so item.title must be
                // non-null. A blank rightInfo on any other row hides the text.
                if (item.title.equals(context.getString(R.string.clean_cache))) {
                    rightInfoView.setText(FileUtils.formatFileSize(FileUtils.getCacheDir()));
                    rightInfoView.setTextColor(context.getResources().getColor(R.color.gray));
                    rightInfoView.setVisibility(View.VISIBLE);
                } else {
                    rightInfoView.setVisibility(View.GONE);
                }
            } else {
                rightInfoView.setText(item.rightInfo);
                rightInfoView.setVisibility(View.VISIBLE);
                // Compares the displayed text to the bind string: black when equal, gray
                // otherwise. The color is reset on every bind because the view is reused.
                if (rightInfoView.getText().equals(context.getString(R.string.bind))){
                    rightInfoView.setTextColor(context.getResources().getColor(R.color.black));
                } else {
                    rightInfoView.setTextColor(context.getResources().getColor(R.color.gray));
                }
            }
            if (item.isShowLeftIcon) {
                leftIconView.setVisibility(View.VISIBLE);
            } else {
                leftIconView.setVisibility(View.GONE);
            }
            // A leftIcon of 0 means no resource was given, so icon_drawer is used instead. The
            // icon still stays hidden when isShowLeftIcon is false.
            if (item.leftIcon != 0) {
                leftIconView.setBackgroundDrawable(context.getResources().getDrawable(item.leftIcon));
            } else {
                leftIconView.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.icon_drawer));
            }
            itemView.setTag(R.id.icc_tag_user_item, item);
            // Every row shares the one listener from the constructor. If it is null, rows have no
            // click action.
            itemView.setOnClickListener(itemClickListener);
        }

    }
}
