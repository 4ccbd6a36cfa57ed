/*
 * Renders a group of merged notifications as one list row. createViewHolder inflates the row and
 * wraps it in an InformViewHolder, and bindViewHolder casts the model and passes it to the
 * holder's bind. bind switches on the kind of the first notification in the group and sets the
 * icon, title, relative time and content text. It then fills the shared customLayout through
 * showReplies or showReactions, or empties it, and calls showThumb. Last, it calls the two
 * listener setters, which either attach handlers that open detail screens or clear them. A kind
 * matched by no case changes none of the views, so they keep whatever the previous binding set.
 */
package com.calmevel.morespace.adapter2;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.NotificationResponse;
import com.calmevel.morespace.network.response.model.Notification;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.message.InformDetailActivity;
import com.calmevel.morespace.util.ClickableSpanTouchListener;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.SystemInfoUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.Serializable;
import java.util.List;

public class InformItemDelegate implements ItemViewType {

	/**
	 * Returns the fixed type number 10; the two header delegates in this package return 26 and 27,
	 * so each of the three reports a different value.
	 */
	@Override public int getType() {
		return 10;
	}


	/**
	 * attachToRoot is false because RecyclerView adds the row to its parent itself; the parent is
	 * passed only so the layout's root params can be resolved.
	 */
	public InformItemDelegate.InformViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_view_inform, parent, false);
		return new InformViewHolder(view);
	}


	/**
	 * Both casts are unchecked, so a holder from another delegate or a model of another class
	 * throws ClassCastException here.
	 */
	@Override public void bindViewHolder(RecyclerView.ViewHolder holder, Object model) {
		bindNotification((InformViewHolder) holder, (NotificationResponse.MergeNotification) model);
	}


	public void bindNotification(InformViewHolder holder, NotificationResponse.MergeNotification model) {
		holder.bind(model);
	}


	@Override public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup root) {
		return inflateViewHolder(inflater, root);
	}


	/**
	 * Looks up the row's views once per inflated layout; bind then runs again each time the
	 * recycled row shows a new group, so every bind must reset what an earlier group changed.
	 */
	class InformViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Taken from the item view and used for string lookups, inflating emoji chips and starting
		 * activities.
		 */
		private Context                    context;
		private SimpleDraweeView           image;
		private SimpleDraweeView           thumbImage;
		private MyTextView                 titleText;
		private MyTextView                 timeText;
		private MyTextView                 topicThumbName;
		private MyTextView                 contentText;
		private FrameLayout                thumbLayout;
		/**
		 * Scratch area that bind rebuilds on every call: showReplies and showReactions clear it
		 * before filling it, and the other kinds clear it directly.
		 */
		private LinearLayout               customLayout;
		private RelativeLayout             contentLayout;


		InformViewHolder(final View itemView) {
			super(itemView);
			context = itemView.getContext();
			image = (SimpleDraweeView) itemView.findViewById(R.id.inform_item_image);
			thumbImage = (SimpleDraweeView) itemView.findViewById(R.id.inform_item_thumb_image);
			titleText = (MyTextView) itemView.findViewById(R.id.inform_item_inform_title);
			timeText = (MyTextView) itemView.findViewById(R.id.inform_item_time);
			topicThumbName = (MyTextView) itemView.findViewById(R.id.inform_item_topic_thumb_name);
			contentText = (MyTextView) itemView.findViewById(R.id.inform_item_content_name);
			thumbLayout = (FrameLayout) itemView.findViewById(R.id.inform_item_inform_thumb_layout);
			customLayout = (LinearLayout) itemView.findViewById(R.id.inform_item_inform_custom_layout);
			contentLayout = (RelativeLayout) itemView.findViewById(R.id.inform_item_inform_content_layout);
		}


		/**
		 * Every case reads mergeList.get(0), so the list must hold at least one entry; an empty
		 * list throws IndexOutOfBoundsException. The first entry supplies the kind, timestamp and
		 * content, and the list size feeds the counts: three topic_replied entries format the
		 * topic_reply string with 3.
		 */
		void bind(final NotificationResponse.MergeNotification mergeNotification) {

			List<Notification> notifications = mergeNotification.mergeList;

			switch (notifications.get(0).kind) {

			case "topic_replied":
				image.setImageResource(R.mipmap.icon_notify_comment);
				titleText.setText(String.format(context.getString(R.string.topic_reply), notifications.size()));
				// The first entry's ts goes through Double.valueOf and SystemInfoUtils.toMillis,
				// and the result is shown as relative time; every case in this switch repeats this
				// step.
				timeText.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				contentText.setText(mergeNotification.mergeList.get(0).content.topic.title);
				contentLayout.setVisibility(View.VISIBLE);
				// true makes showReplies read each entry's content.reply, the topic thumbnail is
				// shown, tapping the content area opens the topic, and tapping the row opens the
				// detail list tagged with the comment invitation.
				showReplies(notifications, true);
				showThumb(true, notifications.get(0));
				setTopicClickListener(true, notifications.get(0));
				setListClickListener(true, context.getString(R.string.intent_comment), notifications);

				break;

			case "reply_replied":
				image.setImageResource(R.mipmap.icon_notify_reply);
				titleText.setText(String.format(context.getString(R.string.reply_reply), notifications.size()));
				timeText.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				// An image attachment prefixes the image_reply label to the raw body with no
				// linkifying; a non-image attachment or no attachment shows the linkified body
				// instead.
				if (mergeNotification.mergeList.get(0).content.parent_reply.attachment != null) {
					if (mergeNotification.mergeList.get(0).content.parent_reply.attachment.type.equals("image")) {
						contentText.setText(context.getString(R.string.image_reply) + mergeNotification.mergeList.get(0).content.parent_reply.body);
					} else {
						contentText.setText(TextFormatter.linkifyAll(mergeNotification.mergeList.get(0).content.parent_reply.body));
					}
				} else {
					contentText.setText(TextFormatter.linkifyAll(mergeNotification.mergeList.get(0).content.parent_reply.body));
				}
				contentLayout.setVisibility(View.VISIBLE);
				// false makes showReplies read content.child_reply, hides the thumbnail and leaves
				// the content area without a click handler, while the row still opens the reply
				// list.
				showReplies(notifications, false);
				showThumb(false, notifications.get(0));
				setTopicClickListener(false, null);
				setListClickListener(true, context.getString(R.string.intent_reply), notifications);

				break;

			case "mentioned_in_topic":
				image.setImageResource(R.mipmap.icon_notify_mention);
				titleText.setText(String.format(context.getString(R.string.mention_in_topic), notifications.size()));
				timeText.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				contentText.setText(notifications.get(0).content.topic.title);
				contentLayout.setVisibility(View.VISIBLE);
				// Mentions in a topic list no entries, and the row itself is not clickable; only
				// the content area opens the topic.
				customLayout.removeAllViews();
				showThumb(true, notifications.get(0));
				setTopicClickListener(true, notifications.get(0));
				setListClickListener(false, null, null);

				break;

			case "mentioned_in_parent_reply":
				image.setImageResource(R.mipmap.icon_notify_mention);
				// A single mention formats the title with the username alone; a larger group also
				// passes the count, so four merged mentions format mention_in_reply_many with the
				// first notifier's username and 4.
				if (notifications.size() == 1) {
					titleText.setText(String.format(context.getString(R.string.mention_in_reply), notifications.get(0).notifier.username));
				} else {
					titleText.setText(String.format(context.getString(R.string.mention_in_reply_many), notifications.get(0).notifier.username, notifications.size()));
				}
				timeText.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				contentText.setText(TextFormatter.linkifyAll(mergeNotification.mergeList.get(0).content.topic.title));
				thumbLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				showReplies(notifications, true);
				showThumb(true, notifications.get(0));
				setTopicClickListener(true, notifications.get(0));
				setListClickListener(true, context.getString(R.string.intent_mention), notifications);

				break;

			case "mentioned_in_child_reply":
				image.setImageResource(R.mipmap.icon_notify_mention);
				if (notifications.size() == 1) {
					titleText.setText(String.format(context.getString(R.string.mention_in_reply), notifications.get(0).notifier.username));
				} else {
					titleText.setText(String.format(context.getString(R.string.mention_in_reply_many), notifications.get(0).notifier.username, notifications.size()));
				}
				timeText.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				if (mergeNotification.mergeList.get(0).content.parent_reply.attachment != null) {
					if (mergeNotification.mergeList.get(0).content.parent_reply.attachment.type.equals("image")) {
						contentText.setText(context.getString(R.string.image_reply) + mergeNotification.mergeList.get(0).content.parent_reply.body);
					} else {
						contentText.setText(TextFormatter.linkifyAll(mergeNotification.mergeList.get(0).content.parent_reply.body));
					}
				} else {
					contentText.setText(TextFormatter.linkifyAll(mergeNotification.mergeList.get(0).content.parent_reply.body));
				}
				thumbLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				// Parent and child reply mentions differ in which reply they list: this case reads
				// child_reply and shows the parent reply's body as content, while the parent case
				// reads reply and shows the topic title.
				showReplies(notifications, false);
				showThumb(false, notifications.get(0));
				setTopicClickListener(false, null);
				setListClickListener(true, context.getString(R.string.intent_mention), notifications);

				break;

			case "topic_reacted":
				image.setImageResource(R.mipmap.icon_notify_emoji);
				titleText.setText(String.format(context.getString(R.string.topic_reaction), notifications.size()));
				timeText.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				contentText.setText(notifications.get(0).content.topic.title);
				contentLayout.setVisibility(View.VISIBLE);
				// Reaction groups show emoji count chips instead of a text list.
				showReactions(notifications);
				showThumb(true, notifications.get(0));
				setTopicClickListener(true, notifications.get(0));
				setListClickListener(true, context.getString(R.string.intent_reacted), notifications);

				break;

			case "topic_favorited":
				image.setImageResource(R.mipmap.icon_notify_favortie);
				titleText.setText(String.format(context.getString(R.string.topic_favorited), notifications.size()));
				timeText.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				contentText.setText(notifications.get(0).content.topic.title);
				contentLayout.setVisibility(View.VISIBLE);
				customLayout.removeAllViews();
				showThumb(true, notifications.get(0));
				setTopicClickListener(true, notifications.get(0));
				// flag is false, so the invitation and list passed here are ignored and the row's
				// click handler is cleared.
				setListClickListener(false, context.getString(R.string.intent_favorite), notifications);

				break;

			case "topic_moved":
				image.setImageResource(R.mipmap.icon_notify_wraning);
				// The title names the first entry's board instead of a count.
				titleText.setText(String.format(context.getString(R.string.topic_move), notifications.get(0).content.board.name));
				timeText.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				contentText.setText(notifications.get(0).content.topic.title);
				contentLayout.setVisibility(View.VISIBLE);
				customLayout.removeAllViews();
				showThumb(true, notifications.get(0));
				setTopicClickListener(true, notifications.get(0));
				setListClickListener(false, null, null);

				break;

			case "user_banned":
				image.setImageResource(R.mipmap.icon_notify_wraning);
				timeText.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				titleText.setText(context.getString(R.string.user_banned));
				// The validity label is built from the ban's end_ts and the notification time,
				// both passed through toMillis.
				contentText.setText(TextFormatter.getValidityLabel(SystemInfoUtils.toMillis(notifications.get(0).content.end_ts), SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				contentLayout.setVisibility(View.VISIBLE);
				customLayout.removeAllViews();
				showThumb(false, null);
				setTopicClickListener(false, null);
				setListClickListener(false, null, null);

				break;

			case "user_unban":
				image.setImageResource(R.mipmap.icon_notify_info);
				timeText.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				titleText.setText(context.getString(R.string.user_unbanned));
				// The content area is hidden, so contentText is left as the previous binding set
				// it.
				contentLayout.setVisibility(View.GONE);
				customLayout.removeAllViews();
				showThumb(false, null);
				setTopicClickListener(false, null);
				setListClickListener(false, null, null);

				break;

			case "topic_deleted":
				image.setImageResource(R.mipmap.icon_notify_wraning);
				titleText.setText(context.getString(R.string.topic_delete));
				timeText.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				contentText.setText(notifications.get(0).content.topic.title);
				customLayout.removeAllViews();
				contentLayout.setVisibility(View.VISIBLE);
				showThumb(true, notifications.get(0));
				// A deleted topic still shows its thumbnail, but the content area gets no handler
				// that would open it.
				setTopicClickListener(false, null);
				setListClickListener(false, null, null);

				break;

			case "reply_deleted":
				image.setImageResource(R.mipmap.icon_notify_wraning);
				titleText.setText(context.getString(R.string.reply_delete));
				timeText.setText(TextFormatter.formatRelativeTime(SystemInfoUtils.toMillis(Double.valueOf(notifications.get(0).ts))));
				contentText.setText(TextFormatter.toGrayText(notifications.get(0).content.reply.body));
				customLayout.removeAllViews();
				contentLayout.setVisibility(View.VISIBLE);
				showThumb(false, null);
				setTopicClickListener(false, null);
				setListClickListener(false, null, null);

				break;
			}

		}


		/**
		 * Counts the group's reactions by name and adds one chip for each reaction that has a
		 * non-zero count. Chips always appear in the fixed order thinking, scream, joy,
		 * thumbsdown, thumbsup, whatever the input order: reactions joy, thumbsup, joy give a joy
		 * chip reading 2 and then a thumbsup chip reading 1. Reaction names outside these five are
		 * ignored, and a null reaction throws NullPointerException in the string switch.
		 */
		void showReactions(final List<Notification> notifications) {

			customLayout.removeAllViews();
			customLayout.setOrientation(LinearLayout.HORIZONTAL);
			int up = 0;
			int down = 0;
			int joy = 0;
			int scream = 0;
			int thinking = 0;
			for (Notification notification : notifications) {
				switch (notification.content.reaction) {
				case "thinking_face":
					thinking++ ;
					break;

				case "scream":
					scream++ ;
					break;

				case "joy":
					joy++ ;
					break;

				case "thumbsdown":
					down++ ;
					break;

				case "thumbsup":
					up++ ;
					break;
				}
			}

			if (thinking >= 1) {
				// Inflated without a parent, so the XML root's layout params are dropped; addView
				// then supplies default LinearLayout params, which is why the cast below only
				// works after the chip has been added.
				LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_view_inform_emoji, null, false);
				// Each chip layout holds every emoji view, and only the one being counted is made
				// visible next to its number.
				layout.findViewById(R.id.publish_detail_show_emoji_thinking).setVisibility(View.VISIBLE);
				((MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num)).setText("" + thinking);
				customLayout.addView(layout);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
				params.setMargins(0, 0, ScreenUtils.dpToPx(8.0F), ScreenUtils.dpToPx(8.0F));
			}

			if (scream >= 1) {
				LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_view_inform_emoji, null, false);
				layout.findViewById(R.id.publish_detail_show_emoji_scream).setVisibility(View.VISIBLE);
				((MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num)).setText("" + scream);
				customLayout.addView(layout);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
				params.setMargins(0, 0, ScreenUtils.dpToPx(8.0F), ScreenUtils.dpToPx(8.0F));
			}

			if (joy >= 1) {
				LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_view_inform_emoji, null, false);
				layout.findViewById(R.id.publish_detail_show_emoji_joy).setVisibility(View.VISIBLE);
				((MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num)).setText("" + joy);
				customLayout.addView(layout);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
				params.setMargins(0, 0, ScreenUtils.dpToPx(8.0F), ScreenUtils.dpToPx(8.0F));
			}

			if (down >= 1) {
				LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_view_inform_emoji, null, false);
				layout.findViewById(R.id.publish_detail_show_emoji_thumbsdown).setVisibility(View.VISIBLE);
				((MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num)).setText("" + down);
				customLayout.addView(layout);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
				params.setMargins(0, 0, ScreenUtils.dpToPx(8.0F), ScreenUtils.dpToPx(8.0F));
			}

			if (up >= 1) {
				LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_view_inform_emoji, null, false);
				layout.findViewById(R.id.publish_detail_show_emoji_thumbsup).setVisibility(View.VISIBLE);
				((MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num)).setText("" + up);
				customLayout.addView(layout);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
				params.setMargins(0, 0, ScreenUtils.dpToPx(8.0F), ScreenUtils.dpToPx(8.0F));
			}

		}


		/**
		 * Builds a vertical list of at most two reply lines followed by a gray look_more line.
		 * With five entries, rows 0 and 1 show text, row 2 shows look_more and the loop stops, so
		 * three text views are added. flag selects the reply field: true reads content.reply and
		 * false reads content.child_reply.
		 */
		void showReplies(final List<Notification> notifications, final boolean flag) {

			customLayout.removeAllViews();
			customLayout.setOrientation(LinearLayout.VERTICAL);

			for (Notification notification : notifications) {

				MyTextView myTextView = new MyTextView(context);
				customLayout.addView(myTextView);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) myTextView.getLayoutParams();
				// The margin is set after addView because the text view is created without layout
				// params, and the LinearLayout params it gets from addView exist only from then
				// on.
				params.setMargins(0, 0, 0, ScreenUtils.dpToPx(8.0F));

				// Only the first two entries are listed, the third row shows a "look more" hint
				if (notifications.indexOf(notification) >= 2) {
					// The look_more row is added and gets its margin before this check, and it
					// breaks out before the touch listener below is set.
					myTextView.append(TextFormatter.toGrayText(context.getString(R.string.look_more)));
					break;
				}

				if (flag) {
					myTextView.append(notification.notifier.username + " : ");
					// A deleted reply shows the inform_delete label before any attachment check. A
					// non-image attachment adds nothing after the username.
					if (notification.content.reply.deleted) {
						myTextView.append(TextFormatter.toGrayText(context.getString(R.string.inform_delete)));
					} else if (notification.content.reply.attachment != null) {
						if (notification.content.reply.attachment.type.equals("image")) {
							myTextView.append(TextFormatter.toGrayText(context.getString(R.string.image_reply)));
						}
					} else {
						myTextView.append(TextFormatter.toGrayText(notification.content.reply.body));
					}
				} else {
					myTextView.append(notification.notifier.username + " : ");
					if (notification.content.child_reply.deleted) {
						myTextView.append(TextFormatter.toGrayText(context.getString(R.string.inform_delete)));
					} else {
						myTextView.append(TextFormatter.toGrayText(notification.content.child_reply.body));
					}
				}
				myTextView.setOnTouchListener(ClickableSpanTouchListener.getInstance());
			}
		}


		/**
		 * With flag true, notification and its topic must be non-null. A non-blank attachment_url
		 * loads the image with a resize parameter built from the view; otherwise the first
		 * character of the topic title is shown as a text placeholder, and an empty title makes
		 * subSequence(0, 1) throw.
		 */
		void showThumb(final boolean flag, final Notification notification) {
			if (flag) {
				thumbLayout.setVisibility(View.VISIBLE);
				if (!TextFormatter.isBlank(notification.content.topic.attachment_url)) {
					topicThumbName.setVisibility(View.GONE);
					thumbImage.setVisibility(View.VISIBLE);
					thumbImage.setImageURI(notification.content.topic.attachment_url + TextFormatter.buildImageResizeParam(thumbImage));
				} else {
					thumbImage.setVisibility(View.GONE);
					topicThumbName.setVisibility(View.VISIBLE);
					topicThumbName.setText(notification.content.topic.title.subSequence(0, 1));
				}
			} else {
				thumbLayout.setVisibility(View.GONE);
			}
		}


		/**
		 * With flag true, the handler captures the invitation and the list and sends both to
		 * InformDetailActivity. The Serializable cast runs only on click and throws if the list
		 * class does not implement Serializable. With flag false the handler is cleared, so a
		 * recycled row does not keep a handler from an earlier group.
		 */
		void setListClickListener(final boolean flag, final String invitation, final List<Notification> notifications) {

			if (flag) {
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, InformDetailActivity.class);
						intent.putExtra("intent_invitation", invitation);
						intent.putExtra("intent_invitation_list", (Serializable) notifications);
						context.startActivity(intent);
					}
				});
			} else {
				itemView.setOnClickListener(null);
			}
		}


		/**
		 * Sends the notification id, the topic id and the kind as the reason to
		 * TopicDetailActivity. The handler captures the notification passed in, and flag false
		 * clears it for the same recycling reason as the row handler.
		 */
		void setTopicClickListener(final boolean flag, final Notification notification) {

			if (flag) {
				contentLayout.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, TopicDetailActivity.class);
						intent.putExtra("intent_notification_id", notification.id);
						intent.putExtra("intent_topic_id", notification.content.topic.id);
						intent.putExtra("intent_noti_reason", notification.kind);
						context.startActivity(intent);
					}
				});
			} else {
				contentLayout.setOnClickListener(null);
			}
		}
	}
}
