/*
 * Shows the session's avatar and its username in an editable field, as a header row. The click
 * listener given to the constructor goes on the avatar upload area, and the avatar view is stored
 * on that area as a tag. inflateViewHolder keeps the last holder it created, and getUserName reads
 * the edited name from that holder.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.SessionResponse;
import com.facebook.drawee.view.SimpleDraweeView;

public class IntegrationUserHeaderDelegate implements ItemViewType {

	private View.OnClickListener                      clickListener;
	/**
	 * Only the most recently inflated holder is kept; it stays null until createViewHolder has
	 * run, and getUserName throws NullPointerException before then.
	 */
	private IntegrationUserHeaderDelegate.IntegrationUserHeaderViewHolder holder;


	public IntegrationUserHeaderDelegate(View.OnClickListener listener) {
		clickListener = listener;
	}


	@Override public int getType() {
		return 26;
	}


	public IntegrationUserHeaderViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_view_integration_user_header, parent, false);
		holder = new IntegrationUserHeaderViewHolder(view);
		return holder;
	}


	@Override public void bindViewHolder(RecyclerView.ViewHolder holder, Object model) {
		bindSession((IntegrationUserHeaderViewHolder) holder, (SessionResponse) model);
	}


	public void bindSession(IntegrationUserHeaderViewHolder holder, SessionResponse model) {
		holder.bind(model);
	}


	@Override public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
		return inflateViewHolder(inflater, root);
	}


	class IntegrationUserHeaderViewHolder extends RecyclerView.ViewHolder {

		SimpleDraweeView avatar;
		EditText         nameEdit;
		FrameLayout      uploadLayout;


		IntegrationUserHeaderViewHolder(View itemView) {
			super(itemView);
			avatar = (SimpleDraweeView) itemView.findViewById(R.id.integration_user_icon);
			nameEdit = (EditText) itemView.findViewById(R.id.integration_user_name);
			uploadLayout = (FrameLayout) itemView.findViewById(R.id.user_avatar_upload_layout);
			uploadLayout.setOnClickListener(clickListener);
			// Storing the avatar as a tag lets the shared listener get this row's image view from
			// the clicked view alone.
			uploadLayout.setTag(R.id.icc_tag_avatar, avatar);
		}


		void bind(SessionResponse model) {
			// model.avatar must be non-null here, or this throws NullPointerException.
			avatar.setImageURI(model.avatar.url);
			nameEdit.setText(model.username);
		}
	}


	public String getUserName() {
		return holder.nameEdit.getText().toString();
	}
}
