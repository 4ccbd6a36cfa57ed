/*
 * Shows a session's username and avatar as a header row whose click handling comes from the owner.
 * bindViewHolder casts the item to SessionResponse. The holder sets the name, loads the avatar
 * from its URL plus a resize suffix computed for the avatar view, and attaches the shared
 * listener. It also tags the row with the avatar view, so a listener that only receives the
 * clicked row can still reach the avatar.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class BoardHeaderItem implements ItemViewType {

    /**
     * One listener instance is attached to every row this item binds. If it is null, the row's
     * click listener is set to null.
     */
    private View.OnClickListener clickListener;

    public BoardHeaderItem(View.OnClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public int getType() {
        return 29;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater,parent);
    }

    public BoardHeaderViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_create_board_header, parent, false);
        return new BoardHeaderViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        bindSession((BoardHeaderViewHolder)holder, (SessionResponse)object);
    }

    public void bindSession(BoardHeaderViewHolder holder, SessionResponse session) {
        holder.bind(session);
    }

    class BoardHeaderViewHolder extends RecyclerView.ViewHolder {
        MyTextView titleView;
        SimpleDraweeView avatarView;

        BoardHeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (MyTextView) itemView.findViewById(R.id.user_list_title);
            avatarView = (SimpleDraweeView) itemView.findViewById(R.id.board_avatar);
        }

        void bind(final SessionResponse session) {
            titleView.setText(session.username);
            // The avatar URL gets a suffix built from the avatar view by
            // TextFormatter.buildImageResizeParam. session.avatar must be non-null.
            avatarView.setImageURI(session.avatar.url+ TextFormatter.buildImageResizeParam(avatarView));
            itemView.setOnClickListener(clickListener);
            // Stored under R.id.icc_tag_avatar, so the click listener can read the avatar view
            // with getTag on the row it receives.
            itemView.setTag(R.id.icc_tag_avatar,avatarView);
        }
    }
}
