/*
 * Shows the header of the user's space with its avatar, name and a hint line. bind chooses between
 * two states by whether the session id is blank: a signed-in session shows the avatar, username
 * and an edit-profile hint, and a blank id shows the login prompts. The listener passed to the
 * constructor goes on the avatar area of every holder created.
 */
package com.calmevel.morespace.adapter2;

import android.content.Context;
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

public class UserHeaderDelegate implements ItemViewType {

	/**
	 * Set on the avatar area of each holder that this delegate inflates.
	 */
	private View.OnClickListener clickListener;


	public UserHeaderDelegate(View.OnClickListener listener) {
		clickListener = listener;
	}


	@Override public int getType() {
		// Returns the fixed type number 27, unlike 10 and 26 in the other delegates.
		return 27;
	}


	public UserHeaderDelegate.UserHeaderViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_view_integration_space_user_header, parent, false);
		return new UserHeaderViewHolder(view);
	}


	@Override public void bindViewHolder(RecyclerView.ViewHolder holder, Object model) {
		bindSession((UserHeaderViewHolder) holder, (SessionResponse) model);
	}


	public void bindSession(UserHeaderViewHolder holder, SessionResponse model) {
		holder.bind(model);
	}


	@Override public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
		return inflateViewHolder(inflater, root);
	}


	class UserHeaderViewHolder extends RecyclerView.ViewHolder {

		Context          context;
		SimpleDraweeView avatar;
		MyTextView       nameText;
		MyTextView       infoText;
		View             avatarLayout;


		UserHeaderViewHolder(View itemView) {
			super(itemView);
			context = itemView.getContext();
			avatar = (SimpleDraweeView) itemView.findViewById(R.id.integration_space_user_icon);
			nameText = (MyTextView) itemView.findViewById(R.id.integration_space_user_name);
			avatarLayout = itemView.findViewById(R.id.user_avatar_space_layout);
			infoText = (MyTextView) itemView.findViewById(R.id.integration_space_user_info);
			avatarLayout.setOnClickListener(clickListener);
		}


		void bind(SessionResponse model) {
			// A blank id selects the login prompt: a session with id blank shows please_login and
			// login_op, whatever username it carries. Only the signed-in branch reads
			// model.avatar, so the avatar may be null when the id is blank.
			if (!TextFormatter.isBlank(model.id)) {
				avatar.setImageURI(model.avatar.url + TextFormatter.buildImageResizeParam(avatar));
				nameText.setText(model.username);
				infoText.setText(context.getString(R.string.my_edit_profile));
			} else {
				// An empty string is passed in place of the avatar URL, so a recycled row is not
				// left showing an earlier user's avatar URL.
				avatar.setImageURI("");
				nameText.setText(context.getString(R.string.please_login));
				infoText.setText(context.getString(R.string.login_op));
			}
		}
	}
}
