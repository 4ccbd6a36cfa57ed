/*
 * Renders a banner row. createViewHolder inflates item_view_banner into a BannerHolder, which
 * wires the gallery's click listener and sizes the row to full screen width at a 16:9 ratio.
 * bindViewHolder hands the BannerResponse to that gallery. The delegate remembers only the most
 * recently created holder, so pause and resume stop or start autoplay on that single gallery, and
 * before any holder exists they do nothing. A tapped banner opens a topic, a board or a web page,
 * chosen by its jump type.
 */
package com.calmevel.morespace.adapter2;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.response.BannerResponse;
import com.calmevel.morespace.network.response.model.Banner;
import com.calmevel.morespace.ui.fragment.board.BoardContentActivity;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.function.web.WebViewActivity;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.views.RecyclerGallery;

public class BannerDelegate implements ItemViewType {

    /**
     * Overwritten by every createBannerHolder call, so pause and resume reach only the newest
     * holder.
     */
    private BannerHolder holder;

    @Override
    public int getType() {
        return 0;
    }

    public BannerHolder createBannerHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_banner, parent, false);
        holder = new BannerHolder(view);
        return holder;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        // Both casts throw ClassCastException unless the holder came from this delegate and the
        // item is a BannerResponse.
        bindBanner((BannerHolder) holder, (BannerResponse) item);
    }

    public void bindBanner(BannerHolder holder, BannerResponse data) {
        holder.bind(data);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createBannerHolder(inflater, parent);
    }

    public void pause() {
        if (holder != null) {
            holder.pause();
        }
    }

    public void resume() {
        if (holder != null) {
            holder.resume();
        }
    }

    class BannerHolder extends RecyclerView.ViewHolder {

        private RecyclerGallery gallery;

        BannerHolder(View view) {
            super(view);
            gallery = (RecyclerGallery) view.findViewById(R.id.banner_item_banner);
            // clickListener is already non-null here because field initializers run after the
            // super call and before the rest of this constructor body.
            gallery.setListener(clickListener);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = ScreenUtils.getScreenWidth();
            // Integer arithmetic gives a 16:9 box, for example a 1080 px wide screen gives 1080 *
            // 9 / 16 = 607 px high, with 607.5 truncated.
            params.height = params.width * 9 / 16;
        }

        void bind(BannerResponse response) {
            gallery.setData(response);
        }

        public void pause() {
            // The null check covers a lookup that found no banner_item_banner view.
            if (gallery != null) {
                gallery.stopAutoPlay();
            }
        }

        public void resume() {
            if (gallery != null) {
                gallery.startAutoPlay();
            }
        }

        RecyclerGallery.OnBannerClickListener clickListener = new RecyclerGallery.OnBannerClickListener() {
            @Override
            public void onBannerClick(Banner banner) {
                // The switch on a String throws NullPointerException if the type is null, and any
                // type other than the three cases ignores the tap.
                switch (banner.jumpable.type) {
                    case "Topic":
                        Intent topic = new Intent();
                        topic.setClass(itemView.getContext(), TopicDetailActivity.class);
                        topic.putExtra("intent_toolbar_titile", banner.title);
                        topic.putExtra("intent_topic_id", banner.jumpable.id);
                        itemView.getContext().startActivity(topic);
                        break;
                    case "Board":
                        Intent board = new Intent();
                        board.setClass(itemView.getContext(), BoardContentActivity.class);
                        board.putExtra("intent_toolbar_titile", banner.title);
                        board.putExtra("intent_board_id", banner.jumpable.id);
                        itemView.getContext().startActivity(board);
                        break;
                    case "WebPage":
                        // A web URL under the share host's /post/ path is opened as a native
                        // topic, and the topic id is what is left after the prefix is removed. For
                        // example, host + "/post/42" gives "42".
                        if (banner.jumpable.url.startsWith(NetworkConstants.getInstance().getShareHost() + "/post/")) {
                            String topicId = banner.jumpable.url.replace(NetworkConstants.getInstance().getShareHost() + "/post/", "");
                            Intent jumpToTopic = new Intent();
                            // This branch starts the activity from the application context rather
                            // than the row's context, so FLAG_ACTIVITY_NEW_TASK is required, and
                            // no toolbar title is passed.
                            jumpToTopic.setClass(MainApplication.getInstance(), TopicDetailActivity.class);
                            jumpToTopic.putExtra("intent_topic_id", topicId);
                            jumpToTopic.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MainApplication.getInstance().startActivity(jumpToTopic);
                        } else {
                            Intent web = new Intent();
                            web.setClass(itemView.getContext(), WebViewActivity.class);
                            web.putExtra("intent_toolbar_titile", banner.title);
                            web.putExtra("intent_web_url", banner.jumpable.url);
                            itemView.getContext().startActivity(web);
                        }
                        break;
                }
            }
        };
    }
}
