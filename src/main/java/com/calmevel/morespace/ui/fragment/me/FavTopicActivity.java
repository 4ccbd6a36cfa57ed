/*
 * Shows the user's favorited topics as a paged list, ten per page, with pull-to-refresh, a
 * load-more footer and long-press unstarring. onCreate wires the list, subscribes unstarListener
 * and requests page 1. loadFavTopics appends each page, shows the empty layout when the first page
 * has no topics, and passes error codes to ErrorMessages. Confirming the unstar dialog removes the
 * row locally and then sends an UnStarredTopicRequest. A DeleteTopicEvent removes the matching
 * row. items, page, hasMore and the listener's loading flag are shared by the scroll, response,
 * dialog and event paths.
 */
package com.calmevel.morespace.ui.fragment.me;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter2.TopicItemDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.FavTopicRequest;
import com.calmevel.morespace.network.request.UnStarredTopicRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.TopicsResponse;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.ui.function.topicoperation.DeleteTopicEvent;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FavTopicActivity extends BaseActivity {

    /**
     * Turned off after each favorites response, whether it succeeded or not.
     */
    private KoalaSwipeRefreshLayout refreshLayout;

    private List<Object> items;
    private MoreAdapter adapter;
    /**
     * The next page to request. It starts at 1 and is raised only when a non-empty result, or any
     * page after the first, succeeds.
     */
    private int page = 1;
    /**
     * This is false until the first successful page, so scrolling cannot start a load before page
     * 1 returns. A refresh sets it back to true.
     */
    private boolean hasMore;
    /**
     * Made visible when page 1 has no topics or when unstarring removes the last row.
     */
    private RelativeLayout emptyLayout;

    /**
     * Only an ArrayList is spread into items; any other object is added as one row.
     */
    private void addItems(Object object) {
        if (object instanceof ArrayList) {
            items.addAll((List<Object>) object);
        } else {
            items.add(object);
        }
        MoreTypeHelper.notifyItems(adapter, items);
    }

    // Shows a footer at the end of the list, then loads the next page after a short delay
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(View view) {
            // The next page is fetched 500 ms later. The loading flag is cleared when the request
            // completes.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFavTopics(page);
                }
            }, 500);
        }

        @Override
        public boolean canLoadMore() {
            return hasMore;
        }

        @Override
        public void onLoadFinished(View view) {
            // The loading flag stops repeated scroll callbacks from adding more than one footer
            // per load. The footer is skipped on an empty list and when the last row is already a
            // Footer.
            if (!loading) {
                loading = true;
                if (items.size() > 0 && !(items.get(items.size() - 1) instanceof Footer)){
                    addItems(new Footer());

                    // The adapter refresh is posted so that it runs after the current scroll
                    // callback has returned.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    };

    /**
     * Removes the first Topic row whose id matches the event and then stops. Because the list is
     * copy-on-write, the loop walks a snapshot, so removing a row inside it does not disturb the
     * iteration.
     */
    Subscriber<DeleteTopicEvent> unstarListener = new Subscriber<DeleteTopicEvent>() {
        @Override
        public void onEvent(DeleteTopicEvent event) {
            String id = event.topicId;
            int position;
            for (Object o : items) {
                if (o instanceof Topic) {
                    position = items.indexOf(o);
                    if (((Topic) o).id.equals(id)) {
                        items.remove(position);
                        adapter.notifyItemRemoved(position);
                        break;
                    }
                }
            }
        }
    };

    /**
     * The task id carries the page number, so page 2 gives "favorited_topics 2".
     */
    private void loadFavTopics(final int page) {
        FavTopicRequest request = new FavTopicRequest();
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("favorited_topics " + page)
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse response) {
                        handleTopics(response);
                    }

                    protected void handleTopics(TopicsResponse resp) {
                        if (resp.respCode == 0) {
                            // An empty first page shows the empty layout and leaves page and
                            // hasMore unchanged. An empty later page goes to the else branch,
                            // which updates paging and appends nothing.
                            if (page == 1 && resp.topics.isEmpty()) {
                                showEmptyLayout();
                            } else {
                                hasMore = resp.meta.more;
                                FavTopicActivity.this.page++;
                                addItems(resp.topics);
                            }
                        } else {
                            // On a failure, page is not advanced, so the next load-more asks for
                            // the same page again.
                            ErrorMessages.handleError(resp.respError.code);
                        }
                        // This runs on every response, so the footer is dropped, the next scroll
                        // can start a load, and the spinner stops.
                        loadMoreListener.removeFooters(items);
                        loadMoreListener.loading = false;
                        adapter.notifyDataSetChanged();

                        refreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .execute();
    }

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Topic topic = (Topic) v.getTag(R.id.icc_tag_topic);
            // The row view must carry the topic and its index in `items` as tags. The row is
            // looked up again in `items` when the removal is confirmed.
            int position = (int) v.getTag(R.id.icc_tag_position);
            showUnstarDialog(topic, position);
            return true;
        }
    };


    /**
     * Only the confirm button acts; Back just closes the dialog.
     */
    private void showUnstarDialog(final Topic topic, final int position) {
        new AlertDialog.Builder(this).setMessage(R.string.delete_fav_topic)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is removed before the server is asked to unstar. The response
                        // shows a toast on success and an error message on failure.
                        int index = items.indexOf(topic);
                        // indexOf gives -1 when the topic has already left the list, for example
                        // through unstarListener. In that case no row is removed, but the unstar
                        // request is still sent.
                        if (index >= 0) {
                            items.remove(index);
                            adapter.notifyItemRemoved(index);
                        }
                        unstarTopic(topic.id);
                        // Checked after the removal, so unstarring the last favorite shows the
                        // empty layout.
                        if (items.isEmpty()) {
                            showEmptyLayout();
                        }
                    }
                }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

    }

    /**
     * The list is not touched here because the row was removed before this request is sent. The
     * task id carries the topic id.
     */
    private void unstarTopic(final String topicId) {
        UnStarredTopicRequest request = new UnStarredTopicRequest();
        request.addParams("topic_id", topicId);
        new RequestLogic.Builder()
                .setTaskId("un starred topics " + topicId + " reactions_count")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {

                    @Override
                    protected void onResponse(GeneralResponse response) {
                        handleGeneral(response);
                    }

                    protected void handleGeneral(GeneralResponse resp) {
                        if (resp.respCode == 0) {
                            ToastUtil.showResToast(R.string.unstar_success);
                        } else {
                            ErrorMessages.handleError(resp.respError.code);
                        }
                    }
                })
                .build()
                .execute();
    }

    public void showEmptyLayout() {
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_starred);

        emptyLayout = (RelativeLayout)findViewById(R.id.fav_null_layout);

        final SoleToolbar soleToolbar = (SoleToolbar) findViewById(R.id.toolbar);
        soleToolbar.setTitle(getString(R.string.starred));
        soleToolbar.setNavigationIcon(R.mipmap.icon_back);
        soleToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavTopicActivity.this.finish();
            }
        });

        // The pull-to-refresh spinner uses the focus color.
        refreshLayout = (KoalaSwipeRefreshLayout) findViewById(R.id.sr_new);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));
        RecyclerView newRv = (RecyclerView) findViewById(R.id.rv_new);
        newRv.setHasFixedSize(true);
        newRv.setLayoutManager(new LinearLayoutManager(this));
        // The scroll listener drives the load-more steps defined above.
        newRv.addOnScrollListener(loadMoreListener);

        // A copy-on-write list lets unstarListener remove a row while it loops over items.
        items = new CopyOnWriteArrayList<>();
        adapter = new MoreAdapter();
        adapter.registerAll();
        // The topic delegate gets the long-click listener, so each row can open the unstar dialog.
        adapter.register(Topic.class, new TopicItemDelegate(longClickListener));
        adapter.setItems(items);
        newRv.setAdapter(adapter);
        newRv.setItemAnimator(new DefaultItemAnimator());

        // A pull clears the rows and resets paging so that page 1 is fetched again; the response
        // stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                items.clear();
                adapter.notifyDataSetChanged();
                hasMore = true;
                page = 1;
                loadFavTopics(page);

            }
        });

        // The subscriber is registered before the first request, and page still holds 1 at this
        // point.
        EventBus.getInstance().register(unstarListener);
        loadFavTopics(page);

    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops DeleteTopicEvents from reaching this activity once it is destroyed.
        EventBus.getInstance().unregister(unstarListener);
        super.onDestroy();
    }
}
