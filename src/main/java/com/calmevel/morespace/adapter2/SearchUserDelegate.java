/*
 * Renders a user search result with type code 8, showing the avatar and username, and tags the row
 * with its User under icc_rv_click_id for the listener. Each constructor stores at most one
 * listener kind: none, a click listener or a long-click listener. bind attaches the click listener
 * when present, otherwise the long-click listener.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.AvatarResponse;
import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class SearchUserDelegate implements ItemViewType {

    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public SearchUserDelegate() {
    }

    public SearchUserDelegate(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public SearchUserDelegate(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public int getType() {
        return 8;
    }

    public SearchUserHolder createSearchUserHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_search_user, parent, false);
        return new SearchUserHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bindSearchUser((SearchUserHolder) holder, (User) item);
    }

    public void bindSearchUser(SearchUserHolder holder, User user) {
        holder.bind(user);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createSearchUserHolder(inflater, parent);
    }

    class SearchUserHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView avatarView;
        private MyTextView nameView;

        SearchUserHolder(View view) {
            super(view);
            avatarView = (SimpleDraweeView) view.findViewById(R.id.search_user_item_avatar);
            nameView = (MyTextView) view.findViewById(R.id.search_user_item_name);
        }

        void bind(User user) {
            // A non-blank avatar_url replaces user.avatar with a new AvatarResponse holding that
            // URL, which changes the model object itself.
            if (!TextFormatter.isBlank(user.avatar_url)) {
                user.avatar = new AvatarResponse();
                user.avatar.url = user.avatar_url;
            }
            // When avatar_url is blank, user.avatar must already be non-null, or this line throws
            // NullPointerException.
            avatarView.setImageURI(user.avatar.url + TextFormatter.buildImageResizeParam(avatarView));
            nameView.setText(user.username);
            itemView.setTag(R.id.icc_rv_click_id, user);
            // Click takes precedence, though only the click constructor ever sets clickListener.
            if (clickListener != null) {
                itemView.setOnClickListener(clickListener);
            } else if (longClickListener != null) {
                itemView.setOnLongClickListener(longClickListener);
            }
        }
    }
}
