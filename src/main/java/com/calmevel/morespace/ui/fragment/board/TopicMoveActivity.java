package com.calmevel.morespace.ui.fragment.board;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.adapter2.BoardItemDelegate;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BoardsRequest;
import com.calmevel.morespace.network.request.MoveTopicRequest;
import com.calmevel.morespace.network.response.BoardsResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.views.MyToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lists boards page by page and moves the topic named by "intent_topic_id" to the board the user
 * taps. It finishes only when the move succeeds.
 */
public class TopicMoveActivity extends BaseActivity {

    private MoreAdapter adapter;
    /**
     * Holds Board entries plus at most one trailing Footer while a page is loading. The same list
     * object is handed to the adapter in onCreate.
     */
    private List<Object> items;

    private String topicId;
    private boolean hasMore;
    /**
     * 1-based number of the next page to request. It advances only after a successful response, so
     * a failed page is asked for again with the same number.
     */
    private int page = 1;
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(final View scrollView) {
            // The loading flag drops repeated scroll callbacks. It is cleared only when the
            // delayed loadBoards call has answered.
            if (!loading) {
                loading = true;
                // A footer is added only when the list has content and does not already end in
                // one. An empty list therefore never shows a lone footer, and repeat calls add no
                // duplicates.
                if (items.size() > 0 && !(items.get(items.size() - 1) instanceof Footer)) {
                    Footer footer = new Footer();
                    addItems(footer);
                    // Deferred to the view's queue instead of being run inside the scroll
                    // callback.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public boolean canLoadMore() {
            return hasMore;
        }

        @Override
        public void onLoadFinished(View v) {
            // request the next page after a short delay
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Uses the field, which the previous successful response has already advanced,
                    // e.g. to 3 after two pages.
                    loadBoards(page);
                }
            }, 500);
        }
    };

    /**
     * Only an ArrayList is unpacked element by element. A Footer or any other object is added as
     * one item.
     */
    private void addItems(Object items) {
        if(items instanceof ArrayList) {
            this.items.addAll((Collection)items);
        } else {
            this.items.add(items);
        }
        MoreTypeHelper.notifyItems(adapter, this.items);
    }

    View.OnClickListener moveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The board id comes from the tapped view's tag under R.id.icc_rv_click_id.
            String boardId = (String)v.getTag(R.id.icc_rv_click_id);
            MoveTopicRequest moveTopicRequest = new MoveTopicRequest();
            moveTopicRequest.addParams("topic_id", topicId);
            moveTopicRequest.addParams("board_id", boardId);
            new RequestLogic.Builder()
                    .setTaskId("move-topic-" + topicId)
                    .setRequest(moveTopicRequest)
                    .setListener(new KoalaTaskListener<GeneralResponse>() {
                        @Override
                        protected void onResponse(GeneralResponse response) {
                            if (response.respCode == 0) {
                                ToastUtil.showResToast(R.string.move_success);
                                TopicMoveActivity.this.finish();
                            } else {
                                // The screen stays open so another board can be picked.
                                ErrorMessages.handleError(response.respError.code);
                            }
                        }
                    })
                    .build()
                    .execute();
        }
    };

    private void loadBoards(int page) {
        BoardsRequest boardsRequest = new BoardsRequest();
        boardsRequest.addParams("page", String.valueOf(page));
        boardsRequest.addParams("per_page", "10");

        new RequestLogic.Builder()
                .setTaskId("boards")
                .setRequest(boardsRequest)
                .setListener(new KoalaTaskListener<BoardsResponse>() {
                    @Override
                    protected void onResponse(BoardsResponse response) {
                        if (response.respCode == 0) {
                            hasMore = response.meta.more;
                            TopicMoveActivity.this.page++;
                            addItems(response.boards);
                        } else {
                            ErrorMessages.handleError(response.respError.code);
                        }
                        // Runs on success and on error alike, so the loading footer never outlives
                        // a response.
                        loadMoreListener.removeFooters(items);
                        loadMoreListener.loading = false;
                        adapter.notifyDataSetChanged();
                    }
                })
                .build()
                .execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_topic);

        RecyclerView move_board_list = (RecyclerView) findViewById(R.id.move_board_list);
        Intent intent = getIntent();
        topicId = intent.getStringExtra("intent_topic_id");
        items = new CopyOnWriteArrayList<Object>();
        MyToolbar toolbar = (MyToolbar)findViewById(R.id.toolbar);
        toolbar.setConfig("title");
        toolbar.setTitle(R.string.move_to);
        toolbar.setLeftIcon(R.mipmap.icon_back, R.color.black, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        adapter = new MoreAdapter();
        adapter.registerAll();
        // Registered after registerAll so Board rows get this delegate with the move listener.
        adapter.register(Board.class, new BoardItemDelegate(moveClickListener));
        move_board_list.setLayoutManager(linearLayoutManager);
        move_board_list.setAdapter(adapter);
        adapter.setItems(items);
        move_board_list.addOnScrollListener(loadMoreListener);
        loadBoards(page);

    }

}
