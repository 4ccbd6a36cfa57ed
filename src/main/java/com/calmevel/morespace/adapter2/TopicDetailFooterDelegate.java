/*
 * Renders the footer row of a topic detail list from a TopicDetailResponse: reply and view counts,
 * an icon strip for the reactions given, and a row of five reaction buttons. bindCounts drives the
 * work. It sets the count texts, rebuilds the icon strip through renderReactions, then sizes, tags
 * and highlights each button through bindReactionButtons. A button tap reads the response back
 * from the view tag and maps the button id to a reaction key. When a callback is set, it reports
 * that key through onValue, or through onError if the user already gave that reaction. A user
 * without a token gets a login toast and an invitation instead. The showReactionBar flag given to
 * the constructor sets the button row's visibility for every holder.
 */
package com.calmevel.morespace.adapter2;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.TopicDetailResponse;
import com.calmevel.morespace.network.response.model.Reactions;
import com.calmevel.morespace.ui.fragment.home.ValueCallback;
import com.calmevel.morespace.util.InvitationHelper;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.views.MyTextView;

import java.util.ArrayList;
import java.util.List;

public class TopicDetailFooterDelegate implements ItemViewType {

    /**
     * Used only to show the login invitation when a user without a token taps a reaction.
     */
    private Activity activity;
    /**
     * Receives the tapped reaction key. When it is null, reaction taps do nothing at all.
     */
    private ValueCallback callback;
    private boolean showReactionBar;

    public TopicDetailFooterDelegate(Activity activity, ValueCallback callback, boolean showReactionBar) {
        this.activity = activity;
        this.callback = callback;
        this.showReactionBar = showReactionBar;
    }

    @Override
    public int getType() {
        // Fixed view-type code for the topic detail footer.
        return 21;
    }

    public FooterViewHolder createFooterHolder(LayoutInflater inflater, ViewGroup parent) {
        View topicView = inflater.inflate(R.layout.item_view_topic_detail_footer, parent, false);
        return new FooterViewHolder(topicView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
         // The item must be a TopicDetailResponse; any other type throws ClassCastException.
         bindFooter((FooterViewHolder) holder, (TopicDetailResponse) item);
    }

    public void bindFooter(FooterViewHolder holder, TopicDetailResponse item) {
        holder.bindCounts(item);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createFooterHolder(inflater, parent);
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private LinearLayout emojiLayout;
        private MyTextView replyCountView;
        private MyTextView readCountView;
        private LinearLayout emojiSelectLayout;
        private View emojiSelectView;

        FooterViewHolder (View itemView) {
            super(itemView);
            context = itemView.getContext();
            emojiLayout = (LinearLayout) itemView.findViewById(R.id.emoji_layout);
            replyCountView = (MyTextView) itemView.findViewById(R.id.reply_count);
            readCountView = (MyTextView) itemView.findViewById(R.id.read_count);
            emojiSelectLayout = (LinearLayout) itemView.findViewById(R.id.emoji_select_layout);
            emojiSelectView = itemView.findViewById(R.id.emoji_select_layout_v);
            // Decided once, when the holder is created, because showReactionBar is never
            // reassigned after construction.
            if (showReactionBar) {
                emojiSelectView.setVisibility(View.VISIBLE);
            } else {
                emojiSelectView.setVisibility(View.GONE);
            }
        }

        private void renderReactions(Reactions reactions) {

            // Cleared on every bind because holders are reused; without this, icons and the count
            // text from an earlier bind would pile up.
            emojiLayout.removeAllViews();
            emojiLayout.setGravity(Gravity.CENTER_VERTICAL);

            // One params object is shared by every icon: 16dp square with a 5dp gap on the right.
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(16),ScreenUtils.dpToPx(16));
            imageParams.setMargins(0, 0, ScreenUtils.dpToPx(5), 0);

            // Each reaction kind with a positive count adds exactly one icon, whatever the count.
            // The order is fixed: thumbsup, joy, scream, thinking_face, thumbsdown.
            if (reactions.thumbsup > 0) {
                ImageView emojiView = new ImageView(context);
                emojiView.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.em_thumbsup));
                emojiLayout.addView(emojiView, imageParams);
            }

            if (reactions.joy > 0) {
                ImageView emojiView = new ImageView(context);
                emojiView.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.em_joy));
                emojiLayout.addView(emojiView, imageParams);
            }

            if (reactions.scream > 0) {
                ImageView emojiView = new ImageView(context);
                emojiView.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.em_scream));
                emojiLayout.addView(emojiView, imageParams);
            }

            if (reactions.thinking_face > 0) {
                ImageView emojiView = new ImageView(context);
                emojiView.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.em_think));
                emojiLayout.addView(emojiView, imageParams);
            }

            if (reactions.thumbsdown > 0) {
                ImageView emojiView = new ImageView(context);
                emojiView.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.em_thumbsdown));
                emojiLayout.addView(emojiView, imageParams);
            }


            // Sums all five counts. For example, thumbsup 3 and joy 1 with the rest 0 give 4,
            // shown through react_count. A total of 0 shows the how_this_topic prompt instead. In
            // both cases the text is appended after the icons.
            int reactionCount = reactions.joy + reactions.scream + reactions.thumbsup + reactions.thinking_face + reactions.thumbsdown;

            MyTextView emojiCountView = new MyTextView(context);
            emojiCountView.setTextSize(14);
            emojiCountView.setTextColor(context.getResources().getColor(R.color.main_tab_top));

            if (reactionCount > 0) {
                emojiCountView.setText(String.format(context.getString(R.string.react_count), reactionCount));
                emojiLayout.addView(emojiCountView);
            } else {
                emojiCountView.setText(context.getString(R.string.how_this_topic));
                emojiLayout.addView(emojiCountView);
            }

        }

        private void bindReactionButtons(TopicDetailResponse item) {
            final int sideMargin = ScreenUtils.dpToPx(12.0f);
            // Five equal squares share the width, and each has 12dp margins on both sides, so ten
            // margins are subtracted. For example, with 12dp at 36px on a 1080px screen: (1080 -
            // 360) / 5 = 144px per side. Integer division drops any remainder.
            final int itemViewSide = (ScreenUtils.getScreenWidth() - 10 * sideMargin) / 5;
            // Each child must be a FrameLayout with LinearLayout params, in the same order as
            // getReactionKeys, because index i picks the key. A sixth child would make get(i)
            // throw IndexOutOfBoundsException.
            for (int i = 0; i < emojiSelectLayout.getChildCount(); i++) {
                FrameLayout view = (FrameLayout) emojiSelectLayout.getChildAt(i);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.width = itemViewSide;
                params.height = itemViewSide;
                params.setMargins(sideMargin, sideMargin, sideMargin, sideMargin);
                // The response is stored on every button so the shared listener can recover it at
                // tap time.
                view.setTag(R.id.icc_tag_topic_detail, item);
                view.setOnClickListener(reactionClickListener);
                // Highlights reactions the user has already given. The background is reset to null
                // otherwise, so a reused button never keeps an old highlight.
                if (TextFormatter.containsString(item.my_reactions, getReactionKeys().get(i))) {
                    view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.widget_view_emoji_select_bg));
                } else {
                    view.setBackgroundDrawable(null);
                }
            }
        }

        /**
         * One listener per holder serves all five buttons, mapping each view id to the same key
         * strings that getReactionKeys lists. A click from any other id does nothing.
         */
        View.OnClickListener reactionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicDetailResponse item = (TopicDetailResponse) v.getTag(R.id.icc_tag_topic_detail);
                switch (v.getId()) {
                    case R.id.topic_detail_footer_emoji_thumbup:
                        onReactionClicked("thumbsup", item);
                        break;
                    case R.id.topic_detail_footer_emoji_joy:
                        onReactionClicked("joy", item);
                        break;
                    case R.id.topic_detail_footer_emoji_scream:
                        onReactionClicked("scream", item);
                        break;
                    case R.id.topic_detail_footer_emoji_think:
                        onReactionClicked("thinking_face", item);
                        break;
                    case R.id.topic_detail_footer_emoji_thumbdown:
                        onReactionClicked("thumbsdown", item);
                        break;
                }
            }
        };

        /**
         * Builds a new list on each call. Its index order must match the order of the buttons
         * inside emoji_select_layout.
         */
        private List<String> getReactionKeys() {
            List<String> reactions = new ArrayList<>();
            reactions.add("thumbsup");
            reactions.add("joy");
            reactions.add("scream");
            reactions.add("thinking_face");
            reactions.add("thumbsdown");
            return reactions;
        }

        void bindCounts(TopicDetailResponse item) {
            // Both counts pass through TextFormatter.formatCount before being placed into their
            // format strings.
            replyCountView.setText(String.format(context.getString(R.string.comment), TextFormatter.formatCount(item.replies_count)));
            readCountView.setText(String.format(context.getString(R.string.reviews), TextFormatter.formatCount(item.views_count)));
            renderReactions(item.reactions_count);
            bindReactionButtons(item);
        }

        void onReactionClicked(String clickedEmoji, TopicDetailResponse item) {
            // With no callback, a tap does nothing, not even the login prompt.
            if (callback != null) {
                // A non-null token is taken to mean a signed-in user. Without one, the callback is
                // never called.
                if (UserPreferences.getInstance().getToken()!= null) {
                    // A reaction the user already gave goes to onError, a new one to onValue
                    for (String emoji : item.my_reactions) {
                        if (clickedEmoji.equals(emoji)) {
                            callback.onError(clickedEmoji);
                            return;
                        }
                    }
                    callback.onValue(clickedEmoji);
                } else {
                    ToastUtil.showResToast(R.string.no_login);
                    InvitationHelper.showInvitation(activity);
                }
            }
        }
    }
}
