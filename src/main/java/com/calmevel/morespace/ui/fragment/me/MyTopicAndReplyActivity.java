/*
 * Shows the signed-in user's own topics (list type 0) or replies (any other type) in a paged
 * RecyclerView with pull-to-refresh. loadPage requests pages of 10. It uses lastId, the id of the
 * last item received, as the cursor; a null lastId marks the first page and clears the list. When
 * more pages exist, the scroll listener appends a Footer row and, after a 500 ms delay, asks for
 * the next page. Each response handler then removes footers and clears the loading flag. Event bus
 * subscribers refresh or remove topic rows changed or deleted elsewhere; they are registered in
 * onCreate and unregistered in onDestroy.
 */
package com.calmevel.morespace.ui.fragment.me;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.morespace.adapter2.ProfileReplyViewType;
import com.calmevel.morespace.adapter2.TopicItemDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.UserRepliesRequest;
import com.calmevel.morespace.network.request.UserTopicRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.RepliesResponse;
import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.network.response.TopicsResponse;
import com.calmevel.morespace.network.response.model.Division;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.ui.fragment.home.TopicEvent;
import com.calmevel.morespace.ui.function.topicoperation.DeleteTopicEvent;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;
import com.calmevel.morespace.views.MyTextView;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 显示我的帖子和回复列表
 *
 */

public class MyTopicAndReplyActivity extends BaseActivity{

    /**
     * Copied from meta.more of the last successful response and returned by canLoadMore, so false
     * stops further page loads until a pull-to-refresh sets it back to true.
     */
    private boolean hasMore = true;

    /**
     * Shown in place of the list when the first page comes back empty; the refresh handler hides
     * it again.
     */
    private MyTextView emptyView;

    /**
     * Id of the current session's user, sent with each request and also part of the task id.
     */
    private String userId;

    /**
     * Paging cursor holding the id of the last topic or reply received. Null makes the next
     * loadPage start over and clear the list; a failed or empty page leaves it as it was.
     */
    private String lastId = null;

    /**
     * Read from the "intent_my_type" extra, default -1. loadPage treats 0 as topics and every
     * other value as replies, while the toolbar title is set only for 0 and 1.
     */
    private int listType;

    /**
     * Rows handed to the adapter: topics, or replies each followed by a Division, plus a trailing
     * Footer while a page loads. Being a CopyOnWriteArrayList, it can be modified while the event
     * subscribers iterate over it.
     */
    private List<Object> items;

    private MoreAdapter adapter;

    private OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(View foot) {
            // The loading flag keeps further scroll events from adding footers or starting
            // requests while a page is in flight.
            if (loading){
                return;
            }
            loading = true;
            // A footer is added only to a non-empty list whose last row is not already a Footer,
            // so at most one trails the list and an empty list gets none.
            if (items.size() > 0
                    && !(items.get(items.size() - 1) instanceof Footer)) {
                Footer footer = new Footer();
                addItem(footer);
                //添加底部
                foot.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs from the view's message queue, after the scroll callback that added
                        // the footer has returned.
                        adapter.notifyDataSetChanged();
                    }
                });
            }

        }

        @Override
        public boolean canLoadMore() {
            return hasMore;
        }

        @Override
        public void onLoadFinished(View foot) {
            // loading is reset when the next request's response comes back.
            foot.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The next page uses whatever cursor the previous response left; the footer
                    // stays in the list until the response handler removes it.
                    loadPage(lastId);
                }
            }, 500);
        }
    };

    private RecyclerView recyclerView;

    private KoalaSwipeRefreshLayout refreshLayout;

    /**
     * Appends an ArrayList argument element by element and any other value as a single row, then
     * passes the adapter and the whole list to MoreTypeHelper.notifyItems.
     */
    private void addItem(Object item) {
        if (item instanceof ArrayList) {
            items.addAll((Collection<?>) item);
        } else {
            items.add(item);
        }
        MoreTypeHelper.notifyItems(adapter, items);
    }

    /**
     * Requests one page of 10 entries after the given id. Clearing when lastId is null is how both
     * the first load and a pull-to-refresh start over. The topics branch sends the after argument;
     * the replies branch sends lastId.
     */
    private void loadPage(String after) {
        if (lastId == null) {
            items.clear();
            adapter.notifyDataSetChanged();
        }

        if(listType == 0){
            UserTopicRequest topicRequest = new UserTopicRequest(userId);
            topicRequest.addParams("after",after);
            topicRequest.addParams("size","10");
            RequestLogic task = new RequestLogic.Builder().setTaskId("users topics" +
                    userId).setRequest(topicRequest).setListener(new KoalaTaskListener<TopicsResponse>(){
                @Override
                protected void onResponse(TopicsResponse base_response) {
                    handleTopicsResponse(base_response);
                }

                protected void handleTopicsResponse(TopicsResponse topicsResponse) {
                    if (topicsResponse.respCode == 0) {
                        hasMore = topicsResponse.meta.more;
                        // An empty first page shows emptyView in place of the list; an empty page
                        // leaves lastId unchanged.
                        if(topicsResponse.topics.isEmpty()){
                            if (items.isEmpty()) {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }else {
                            // The cursor moves to the last topic of this page: a page with ids a,
                            // b, c sets lastId to c, and the next request asks for entries after
                            // c.
                            lastId = topicsResponse.topics.get(topicsResponse.topics.size()-1).id;
                            addItem(topicsResponse.topics);
                        }
                    }
                    // This runs whatever respCode the response carries, so a failed page still
                    // drops the footer, clears the loading flag and stops the spinner; otherwise
                    // onLoadMore would keep returning early.
                    loadMoreListener.removeFooters(items);
                    loadMoreListener.loading = false;
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                }
            }).build();
            task.execute();
        }else {
            UserRepliesRequest repliesRequest = new UserRepliesRequest(userId);
            repliesRequest.addParams("after",lastId);
            repliesRequest.addParams("size","10");
            RequestLogic task = new RequestLogic.Builder().setTaskId("users replies" + userId)
                    .setRequest(repliesRequest).setListener(new KoalaTaskListener<RepliesResponse>(){

                @Override
                protected void onResponse(RepliesResponse base_response) {
                    handleRepliesResponse(base_response);
                }

                protected void handleRepliesResponse(RepliesResponse repliesResponse) {
                    if (repliesResponse.respCode == 0) {
                        hasMore = repliesResponse.meta.more;
                        if (repliesResponse.replies.isEmpty()) {
                            if (items.isEmpty()) {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }else{
                            // Same cursor rule as for topics; addReplies inserts a Division after
                            // each reply.
                            lastId = repliesResponse.replies.get(repliesResponse.replies.size() - 1).id;
                            addReplies(repliesResponse.replies);
                        }
                    }
                    loadMoreListener.removeFooters(items);
                    loadMoreListener.loading = false;
                    adapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                }
            }).build();
            task.execute();
        }
    }

    /**
     * Each reply is followed by a Division sized by the margin_10dp dimension in the activity_bg
     * colour, so three replies add six rows; addItem notifies the helper after every row.
     */
    private void addReplies(List<Replies> replies) {
        for (Replies item : replies) {
            addItem(item);
            Division division = new Division(getResources().getDimension(R.dimen.margin_10dp), R.color.activity_bg);
            addItem(division);
        }
    }

    /**
     * Rebinds each Topic row whose id matches the event's topic; indexOf gives the position of the
     * first equal entry.
     */
    private Subscriber<TopicEvent> topicChangedListener = new Subscriber<TopicEvent>() {
        @Override
        public void onEvent(TopicEvent event) {
            String topicId = event.topic.id;
            for (Object item : items) {
                if (item instanceof Topic && ((Topic) item).id.equals(topicId)) {
                    int position = items.indexOf(item);
                    adapter.notifyItemChanged(position);
                }
            }
        }
    };


    /**
     * Non-Topic rows are skipped, and only the first Topic with a matching id is removed before
     * the loop stops. Removing inside the for-each works because the CopyOnWriteArrayList iterator
     * walks a snapshot taken before the removal.
     */
    private Subscriber<DeleteTopicEvent> topicDeletedListener = new Subscriber<DeleteTopicEvent>() {
        @Override
        public void onEvent(DeleteTopicEvent event) {
            String topicId = event.topicId;
            for (Object item : items) {
                if (!(item instanceof Topic)) {
                    continue;
                }
                int position = items.indexOf(item);
                if (((Topic) item).id.equals(topicId)) {
                    items.remove(position);
                    adapter.notifyItemRemoved(position);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_reply);

        emptyView = (MyTextView) findViewById(R.id.cue);
        // The current session supplies the user whose posts are listed.
        SessionResponse lastSession = UserPreferences.getInstance().getCurrentSession(true);
        userId = lastSession.id;

        listType = getIntent().getIntExtra("intent_my_type",-1);

        //下拉刷新事件
        refreshLayout = (KoalaSwipeRefreshLayout) findViewById(R.id.swip_refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));

        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        if(listType == 0){
            toolbar.setTitle(R.string.my_topic);
        }else if (listType == 1){
            toolbar.setTitle(R.string.my_reply);
        }

        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // Created before the adapter receives it and before the first loadPage, which reads and
        // clears it.
        items = new CopyOnWriteArrayList<>();

        recyclerView.setLayoutManager(layoutManager);
        // The load-more listener is attached as a scroll listener of the list.
        recyclerView.addOnScrollListener(loadMoreListener);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new MoreAdapter();
        adapter.registerAll();
        adapter.register(Topic.class, new TopicItemDelegate());

        adapter.register(Replies.class, new ProfileReplyViewType());
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);

        // The spinner is turned off by whichever response handler runs, on success or failure.
        refreshLayout.setRefreshing(true);
        loadPage(lastId);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging state and undoes the empty view, so loadPage clears the list and
                // fetches the first page again.
                hasMore = true;
                lastId = null;
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                loadPage(lastId);
            }
        });

        // Registered after the list and adapter exist, since both handlers use them.
        EventBus.getInstance().register(topicChangedListener);
        EventBus.getInstance().register(topicDeletedListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the bus stops calling into this activity.
        EventBus.getInstance().unregister(topicChangedListener);
        EventBus.getInstance().unregister(topicDeletedListener);
        super.onDestroy();
    }
}
