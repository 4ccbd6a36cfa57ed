/*
 * Lets the user pick a board for a topic prepared on the previous screen, then uploads any local
 * images and publishes it. Boards arrive ten per page from loadBoards into the shared boards list
 * that backs the adapter. The load-more listener and pull-to-refresh drive further loads, while
 * page, hasMore and loadingPage track where paging stands. A board tap stores the choice on
 * topicData, and the commit menu item runs uploadImagesAndPublish, which refuses to publish until
 * a board id is set. A successful publish closes every activity registered with MainApplication,
 * this one included.
 */
package com.calmevel.morespace.ui.function.publishtopic;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.adapter2.BoardDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.database.DraftDatabase;
import com.calmevel.morespace.database.TopicReadDatabase;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.ExecuteHelper;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BoardsRequest;
import com.calmevel.morespace.network.request.GetUserRolesRequest;
import com.calmevel.morespace.network.request.PublishTopicRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.BoardsResponse;
import com.calmevel.morespace.network.response.TopicDetailResponse;
import com.calmevel.morespace.network.response.UserRolesResponse;
import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.ui.fragment.me.MeEvent;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.OssTransfer;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.views.KoalaSwipeRefreshLayout;
import com.calmevel.morespace.views.LoadingDialog;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TopicBoardSelectActivity extends BaseActivity {

    private KoalaSwipeRefreshLayout swipeRefresh;
    /**
     * Mixed list for the adapter: Board items from every loaded page, plus a Footer appended while
     * the next page is loading.
     */
    private List<Object> boards;
    private MoreAdapter boardAdapter;
    /**
     * Local image files still to upload, read from the intent; when the list is empty, publishing
     * skips the upload step.
     */
    private List<String> imagePaths;
    /**
     * Topic built on the previous screen; its board field receives the user's choice, and
     * publishTopic sends the whole object.
     */
    private TopicDetailResponse topicData;
    /**
     * Id of the draft this topic came from; when it is non-blank, the draft is deleted after a
     * successful publish.
     */
    private String draftId;
    /**
     * Next page to request, starting at 1 and advanced only after a page loads successfully, so a
     * failed page is requested again.
     */
    private int page = 1;
    /**
     * Mirrors the last response's meta.more; refresh sets it back to true.
     */
    private boolean hasMore;
    /**
     * True while a load-more request is in flight; set in onLoadFinished and cleared in
     * handleBoards whatever the outcome, so a second page load is not started on top of it.
     */
    private boolean loadingPage;
    /**
     * Shown only when images must be uploaded; dismissed on either publish outcome or on an upload
     * failure.
     */
    private LoadingDialog loadingDialog;

    /**
     * Reads the tapped board from the view's icc_tag_board tag, stores it on topicData, marks the
     * listed boards with the same id as selected and all others as not, then redraws.
     */
    private View.OnClickListener boardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Board clickBoard = (Board) v.getTag(R.id.icc_tag_board);
            topicData.board = clickBoard;
            for (Object o : boards) {
                if (o instanceof Board) {
                    Board b = (Board) o;
                    // Boards are matched by id, so a board that appears twice in the list is
                    // highlighted in both places.
                    boolean selected = b.id.equals(clickBoard.id);
                    b.select = selected;
                }
            }
            boardAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Sends the topic to the chosen board with title, body and attachment fields. On respCode 0 it
     * dismisses the dialog, marks the new topic as read and shows a toast. It then deletes the
     * source draft and posts MeEvent, closes all registered activities and saves the returned ts.
     * On any other code it dismisses the dialog and passes the error code to ErrorMessages.
     */
    private void publishTopic(TopicDetailResponse topicData) {
        PublishTopicRequest request = new PublishTopicRequest(topicData.board.id);
        request.addParams("title", topicData.title);
        request.addParams("body", topicData.body);
        request.addParams("attachment_url", topicData.attachment_url);
        request.addParams("attachment_type", topicData.attachment_type);

        KoalaTaskListener taskListener = new KoalaTaskListener<TopicDetailResponse>() {
            @Override
            protected void onResponse(TopicDetailResponse response) {
                TopicDetailResponse topicDetailResponse = (TopicDetailResponse) response;
                handlePublishResult(topicDetailResponse);
            }

            protected void handlePublishResult(TopicDetailResponse topicDetailResponse) {
                if (topicDetailResponse.respCode == 0) {
                    loadingDialog.dismiss();
                    TopicReadDatabase.markTopicRead(topicDetailResponse.cloneTopic());
                    ToastUtil.showResToast(R.string.publish_success);

                    if (!TextFormatter.isBlank(draftId)) {
                        DraftDatabase.deleteDraft(draftId);
                        EventBus.getInstance().post(new MeEvent());
                    }

                    MainApplication.finishAllActivities();
                    UserPreferences.getInstance().saveTopicTs(topicDetailResponse.ts);
                } else {
                    loadingDialog.dismiss();
                    ErrorMessages.handleError(topicDetailResponse.respError.code);
                }
            }
        };

        RequestLogic logic = new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("publish_new_post")
                .setListener(taskListener)
                .build();
        logic.execute();
    }

    /**
     * canLoadMore follows the last page's meta.more. onLoadMore only appends a footer; the request
     * itself is issued from onLoadFinished, which runs right after it. The loading flag keeps a second footer from being
     * added while one load is pending.
     */
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public boolean canLoadMore() {
            return hasMore;
        }

        @Override
        public void onLoadMore(final View view) {
            if (!loading) {
                loading = true;
                // Show a footer while the next page is loading
                if (boards.size() > 0) {
                    // Skipped when a footer is already last, so repeated scroll triggers add only
                    // one.
                    if (!(boards.get(boards.size() - 1) instanceof Footer)) {
                        Footer f = new Footer();
                        addItems(f);

                        // Posted to the view's message queue, so this redraw runs after the
                        // current callback returns rather than inside it.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                boardAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onLoadFinished(View v) {
            // After a 500 ms delay, loads the current page unless a page request is still pending.
            // Loading is cleared as soon as the request is issued, not when its response arrives.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!loadingPage) {
                        loadingPage = true;
                        loadBoards(page);
                    }
                    // Cleared even when the page load was skipped, so the next scroll can add a
                    // footer again.
                    loadMoreListener.loading = false;
                }
            }, 500);
        }
    };

    /**
     * Appends a whole page of boards when given an ArrayList, or else a single item such as a
     * Footer, then refreshes the adapter's type information and redraws.
     */
    private void addItems(Object item) {
        if (item instanceof ArrayList) {
            final ArrayList<Board> addBoards = (ArrayList<Board>) item;
            boards.addAll(addBoards);
        } else {
            boards.add(item);
        }
        MoreTypeHelper.notifyItems(boardAdapter, boards);
        boardAdapter.notifyDataSetChanged();
    }

    /**
     * Requests one page of ten boards. On success it records meta.more, advances the page field,
     * appends the boards and may refresh the user's roles. The parameter shadows that field, hence
     * the explicit outer reference. On failure it only reports the error. In both cases footers
     * are removed, the refresh spinner stops and loadingPage is cleared. Example: the first call
     * asks for page 1; if it succeeds with more set to true, page becomes 2 and the next load-more
     * asks for page 2.
     */
    private void loadBoards(final int page) {
        BoardsRequest request = new BoardsRequest();
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");

        KoalaTaskListener taskListener = new KoalaTaskListener<BoardsResponse>() {
            @Override
            protected void onResponse(BoardsResponse response) {
                BoardsResponse boardsResponse = (BoardsResponse) response;
                handleBoards(boardsResponse);
            }

            protected void handleBoards(BoardsResponse boardsResponse) {
                if (boardsResponse.respCode == 0) {
                    hasMore = boardsResponse.meta.more;
                    TopicBoardSelectActivity.this.page++;
                    addItems(boardsResponse.boards);

                    // Refresh the user's roles when the board count differs from the stored one
                    if (UserPreferences.getInstance().getBoardSize() != boardsResponse.boards.size()) {
                        loadUserRoles(boardsResponse.boards.size());
                    }
                } else {
                    ErrorMessages.handleError(boardsResponse.respError.code);
                }
                loadMoreListener.removeFooters(boards);
                swipeRefresh.setRefreshing(false);
                loadingPage = false;
            }
        };

        RequestLogic logic = new RequestLogic.Builder()
                .setTaskId("boards")
                .setRequest(request)
                .setListener(taskListener)
                .build();
        logic.execute();
    }

    /**
     * Fetches the user's roles and, on success, saves them together with boardSize, so a later
     * page with the same count skips this call. On failure the stored count is left unchanged, so
     * the next board load tries again.
     */
    private void loadUserRoles(final int boardSize) {
        GetUserRolesRequest request = new GetUserRolesRequest();
        KoalaTaskListener taskListener = new KoalaTaskListener<UserRolesResponse>() {
            @Override
            protected void onResponse(UserRolesResponse response) {
                UserRolesResponse rolesResponse = (UserRolesResponse) response;
                handleUserRoles(rolesResponse);
            }

            protected void handleUserRoles(UserRolesResponse userRolesResponse) {
                if (userRolesResponse.respCode == 0) {
                    UserPreferences.getInstance().saveUserRoles(userRolesResponse);
                    UserPreferences.getInstance().saveBoardSize(boardSize);
                } else {
                    ErrorMessages.handleError(userRolesResponse.respError.code);
                }
            }
        };

        RequestLogic logic = new RequestLogic.Builder()
                .setTaskId("user_roles")
                .setRequest(request)
                .setListener(taskListener)
                .build();
        logic.execute();
    }

    /**
     * Refuses to publish while the board id is blank, which is also the case after a refresh. With
     * no local images it publishes directly. Otherwise it shows the loading dialog and, on a
     * background thread, uploads each path in turn through OssTransfer before publishing.
     */
    private void uploadImagesAndPublish() {
        if (TextFormatter.isBlank(topicData.board.id)) {
            ToastUtil.showResToast(R.string.board_empty);
        } else {
            if (imagePaths.size() == 0) {
                publishTopic(topicData);
            } else {
                loadingDialog.show();
                // Upload the local images first, then publish
                ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // A one-element array, because the anonymous callback cannot assign a
                        // captured local; it carries a failure out of the callback.
                        final boolean[] failed = {false};
                        for (String imagePath : imagePaths) {
                            OssTransfer.uploadFileSync("topic", imagePath, new OssTransfer.TransferCallback() {
                                @Override
                                public void onFailure() {
                                    failed[0] = true;
                                    loadingDialog.dismiss();
                                    ToastUtil.showResToast(R.string.error_unknown);
                                }
                            });
                            // Checked after each upload call, so after the first failure no later
                            // image is sent and nothing is published.
                            if (failed[0]) {
                                return;
                            }
                        }
                        publishTopic(topicData);
                    }
                });
            }
        }
    }

    /**
     * Registers this activity so that finishAllActivities closes it after publishing. It then
     * reads the image paths, topic and draft id from the intent, builds the toolbar and board
     * list, and starts loading page 1 with the spinner showing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.addActivity(this);
        setContentView(R.layout.activity_topic_board);

        imagePaths = (List<String>) getIntent().getSerializableExtra("intent_publish_image");
        topicData = (TopicDetailResponse) getIntent().getSerializableExtra("intent_publish_data");
        draftId = getIntent().getStringExtra("intent_draft");
        loadingDialog = new LoadingDialog(this);
        // Copy-on-write, so loops over the boards work on a snapshot and never throw
        // ConcurrentModificationException if items are added or removed meanwhile.
        boards = new CopyOnWriteArrayList<>();

        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.select_board);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The commit item starts the upload-and-publish flow; returning false reports the click as
        // not consumed.
        setToolbarMenu(toolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                uploadImagesAndPublish();
                return false;
            }
        });
        swipeRefresh = (KoalaSwipeRefreshLayout) findViewById(R.id.sr);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.focus));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(TopicBoardSelectActivity.this);
        recyclerView.setLayoutManager(layoutManager);

        boardAdapter = new MoreAdapter();
        boardAdapter.registerAll();
        // Board items are drawn by BoardDelegate, which is handed boardClickListener for taps.
        boardAdapter.register(Board.class, new BoardDelegate(boardClickListener));
        boardAdapter.setItems(boards);
        recyclerView.setAdapter(boardAdapter);

        // The spinner is switched on by hand for the first load; handleBoards switches it off.
        swipeRefresh.setRefreshing(true);
        loadBoards(page);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts over: empties the list and blanks the chosen board id, so publishing is
                // refused until a board is picked again. It then reloads from page 1.
                boards.clear();
                MoreTypeHelper.notifyItems(boardAdapter, boards);
                boardAdapter.notifyDataSetChanged();
                topicData.board.id = "";
                hasMore = true;
                page = 1;
                loadBoards(page);
            }
        });
    }

}
