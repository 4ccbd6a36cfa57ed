/*
 * Renders a space tile with type code 23, showing an icon and a name. The icon is sized as a
 * square derived from the screen width, once per holder. Tapping the tile opens
 * PreviewCommunityActivity with the whole Space passed as the extra intent_preview_space. The
 * Space is also stored on the root view under icc_tag_space.
 */
package com.calmevel.morespace.adapter2;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.PreviewCommunityActivity;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class SpaceDelegate implements ItemViewType {

    @Override
    public int getType() {
        return 23;
    }

    public SpaceHolder createSpaceHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_space, parent, false);
        return new SpaceHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bindSpace((SpaceHolder) holder, (Space) item);
    }

    public void bindSpace(SpaceHolder holder, Space space) {
        holder.bind(space);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createSpaceHolder(inflater, parent);
    }

    class SpaceHolder extends RecyclerView.ViewHolder {

        Context context;
        RelativeLayout rootView;
        int iconSize;
        SimpleDraweeView iconView;
        MyTextView nameView;

        SpaceHolder(View view) {
            super(view);
            context = view.getContext();
            // The inflated root must itself be a RelativeLayout, or this cast throws.
            rootView = (RelativeLayout) view;
            iconView = (SimpleDraweeView) view.findViewById(R.id.space_icon);
            nameView = (MyTextView) view.findViewById(R.id.space_name);
            ViewGroup.LayoutParams params = iconView.getLayoutParams();
            params.width = computeIconSize();
            // computeIconSize runs twice, and both calls return the same value.
            params.height = computeIconSize();
        }

        void bind(final Space space) {
            // space.icon must be non-null. No resize parameter is added here.
            iconView.setImageURI(space.icon.url);
            nameView.setText(space.name);
            rootView.setTag(R.id.icc_tag_space, space);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, PreviewCommunityActivity.class);
                    // putExtra accepts the Space as a Serializable or Parcelable, so the full
                    // object travels to the preview screen.
                    intent.putExtra("intent_preview_space", space);
                    context.startActivity(intent);
                }
            });
        }

        /**
         * The screen width minus six 25 dp margins is split into three columns. For example, with
         * a width of 1080 px and dpToPx(25) = 75 px, the result is (1080 - 450) / 3 = 210 px. The
         * computation also stores the margin in iconSize.
         */
        int computeIconSize() {
            int width = ScreenUtils.getScreenWidth();
            iconSize = ScreenUtils.dpToPx(25.0F);
            return (width - iconSize * 6) / 3;
        }
    }
}
