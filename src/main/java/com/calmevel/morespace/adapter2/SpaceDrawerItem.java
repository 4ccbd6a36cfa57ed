/*
 * Shows a Space as a drawer row with an icon, name, description and a status slot. bind compares
 * the space with the one held by SpaceController to show a check icon, a progress bar or neither.
 * When the owner supplies a click listener, the row is tagged with its space so that one shared
 * listener can tell which space was tapped.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.controller.SpaceController;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class SpaceDrawerItem implements ItemViewType {

    /**
     * This may be null, in which case rows get no click listener and no space tag.
     */
    private View.OnClickListener clickListener;

    public SpaceDrawerItem(View.OnClickListener onClickListener){
        clickListener = onClickListener;
    }

    @Override
    public int getType() {
        return 24;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater,parent);
    }

    public SpaceDrawerViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_drawer_body, parent, false);
        return new SpaceDrawerViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        bindSpace((SpaceDrawerViewHolder)holder,(Space) object);
    }

    public void bindSpace(SpaceDrawerViewHolder holder, Space space) {
        holder.bind(space);
    }

    class SpaceDrawerViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView iconView;
        private MyTextView nameView;
        private MyTextView descriptionView;
        private MyTextView unreadView;
        private ImageView selectIcon;
        private ProgressBar progressBar;

        SpaceDrawerViewHolder(View itemView) {
            super(itemView);
            iconView = (SimpleDraweeView) itemView.findViewById(R.id.drawer_space_icon);
            nameView = (MyTextView) itemView.findViewById(R.id.drawer_space_name);
            descriptionView = (MyTextView) itemView.findViewById(R.id.drawer_space_des);
            unreadView = (MyTextView) itemView.findViewById(R.id.drawer_space_unread_count);
            selectIcon = (ImageView) itemView.findViewById(R.id.drawer_space_select_icon);
            progressBar = (ProgressBar) itemView.findViewById(R.id.drawer_space_select_progress);
        }

        void bind(final Space space) {
            iconView.setImageURI(space.icon.url);
            nameView.setText(space.name);
            descriptionView.setText(space.description);
            // The selected space is read from SpaceController on each bind, so a change of
            // selection shows only on rows that are bound again.
            String selectedSpaceIdentifier = SpaceController.getInstance().getSpace().identifier;
            // The selected space shows the check icon even if its isLoading is true. An unselected
            // loading space shows the progress bar. Any other space shows neither.
            // space.identifier must be non-null for equals.
            if (space.identifier.equals(selectedSpaceIdentifier)){
                progressBar.setVisibility(View.GONE);
                selectIcon.setVisibility(View.VISIBLE);
            }else {
                if (space.isLoading){
                    selectIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }else {
                    progressBar.setVisibility(View.GONE);
                    selectIcon.setVisibility(View.GONE);
                }
            }
            if (clickListener != null){
                // The tag under R.id.icc_tag_space lets the shared listener read the tapped row's
                // Space from the view it receives.
                itemView.setTag(R.id.icc_tag_space,space);
                itemView.setOnClickListener(clickListener);
            }
        }
    }
}
