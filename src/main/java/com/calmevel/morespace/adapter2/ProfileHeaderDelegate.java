/*
 * Renders the profile header row from a SessionResponse: avatar, name, level, bio, two tabs for
 * posts and replies, and a button shown only on another user's profile. The tabs and the button
 * share the listener given to the constructor.
 */
package com.calmevel.morespace.adapter2;

import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.ViewHelper;
import com.calmevel.morespace.views.MyButton;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ProfileHeaderDelegate implements ItemViewType {

    private View.OnClickListener clickListener;

    public ProfileHeaderDelegate(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getType() {
        return 12;
    }

    public ProfileHeaderHolder createHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.item_view_my_profile_header, parent, false);
        return new ProfileHeaderHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bind((ProfileHeaderHolder) holder, (SessionResponse) item);
    }

    public void bind(ProfileHeaderHolder holder, SessionResponse item) {
        holder.bind(item);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        return createHolder(layoutInflater, parent);
    }

    class ProfileHeaderHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView avatarView;
        private MyTextView nameView;
        private MyTextView tagView;
        private MyTextView levelView;
        private MyTextView postView;
        private MyTextView replyView;
        private MyButton editButton;

        ProfileHeaderHolder(View itemView) {
            super(itemView);
            editButton = (MyButton) itemView.findViewById(R.id.profile_edit_btn);
            // PorterDuff SRC replaces the button background's pixels with black instead of
            // blending with them. This is done once per holder, since the same background is kept
            // across binds.
            editButton.getBackground().setColorFilter(MainApplication.getInstance().getResources().getColor(R.color.black), PorterDuff.Mode.SRC);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.profile_avatar);
            nameView = (MyTextView) itemView.findViewById(R.id.profile_name);
            tagView = (MyTextView) itemView.findViewById(R.id.profile_tag);
            levelView = (MyTextView) itemView.findViewById(R.id.profile_level);
            postView = (MyTextView) itemView.findViewById(R.id.profile_post);
            replyView = (MyTextView) itemView.findViewById(R.id.profile_reply);
        }

        void bind(final SessionResponse item) {
            // Each tab is tagged with the other tab under icc_tag_my_profile_directly, so the
            // listener receives the counterpart view along with the tapped one.
            postView.setOnClickListener(clickListener);
            postView.setTag(R.id.icc_tag_my_profile_directly, replyView);
            replyView.setOnClickListener(clickListener);
            replyView.setTag(R.id.icc_tag_my_profile_directly, postView);

            avatarView.setImageURI(item.avatar.url + TextFormatter.buildImageResizeParam(avatarView));
            nameView.setText(item.username);
            // level_string goes through String.valueOf, so a null value shows as the text "null"
            // instead of throwing.
            levelView.setText(String.valueOf(item.level_string));
            // A blank bio falls back to the no_bio string, which also overwrites any bio left on a
            // recycled holder.
            if (TextFormatter.isBlank(item.bio)) {
                tagView.setText(R.string.no_bio);
            } else {
                tagView.setText(item.bio);
            }
            editButton.setOnClickListener(clickListener);
            // The profile's id is compared with the current session's id. On another user's
            // profile the button is relabelled with the message string and shown; on one's own
            // profile it is hidden.
            String myId = UserPreferences.getInstance().getCurrentSession(true).id;
            if(!item.id.equals(myId)) {

                editButton.setText(MainApplication.getInstance().getString(R.string.message));
                editButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.GONE);
            }
            // The avatar URL is passed again to ViewHelper.bindImageView, with the screen width as
            // both target dimensions.
            ViewHelper.bindImageView(avatarView, item.avatar.url, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth());
        }
    }
}
