/*
 * Renders one invitation code row. The holder shows the code plus a button whose label, background
 * and click handling depend on whether the invitation already has an invitee.
 */
package com.calmevel.morespace.adapter2;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Invitation;
import com.calmevel.morespace.views.MyTextView;

public class InvitationDelegate implements ItemViewType {

    /**
     * Shared listener for share taps; it can read the code from the button's
     * icc_tag_invitation_code tag.
     */
    private View.OnClickListener clickListener;

    public InvitationDelegate(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getType() {
        return 15;
    }

    public InvitationHolder createHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.item_view_invitation, parent, false);
        return new InvitationHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bind((InvitationHolder) holder, (Invitation) item);
    }

    public void bind(InvitationHolder holder, Invitation item) {
        holder.bind(item);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
        return createHolder(layoutInflater, parent);
    }

    class InvitationHolder extends RecyclerView.ViewHolder {
        public MyTextView codeView;
        public MyTextView shareButton;

        InvitationHolder(View itemView) {
            super(itemView);
            codeView = (MyTextView) itemView.findViewById(R.id.invitation_item_code);
            shareButton = (MyTextView) itemView.findViewById(R.id.invitation_item_sure);
        }

        /**
         * A null invitee means the code is still unused: the button shows the share label, carries
         * the code as a tag for the listener, and is clickable.
         */
        void bind(final Invitation invitation) {
            if(invitation.invitee == null) {
                codeView.setText(invitation.code);
                shareButton.setText(R.string.share);
                Drawable drawable=itemView.getContext().getResources().getDrawable(R.drawable.btn_invitation_bg);
                shareButton.setBackgroundDrawable(drawable);
                shareButton.setTag(R.id.icc_tag_invitation_code, invitation.code);
                shareButton.setOnClickListener(clickListener);
            } else {
                shareButton.setText(R.string.share_code_used);
                codeView.setText(invitation.code);
                Drawable drawable=itemView.getContext().getResources().getDrawable(R.drawable.btn_invitation_use_bg);
                shareButton.setBackgroundDrawable(drawable);
                shareButton.setOnClickListener(null);
            }
        }
    }
}
