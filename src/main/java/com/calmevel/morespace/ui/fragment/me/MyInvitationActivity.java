/*
 * Shows the signed-in user's invitation codes as a paged list and lets a tap copy a share link for
 * a code. Startup first sends a post request, and only its response triggers the first page load.
 * Later pages come from the scroll listener: onLoadMore appends a Footer item and sets the
 * listener's loading flag, and onLoadFinished waits 500 ms before requesting the next page. Each
 * page response strips the footers, clears the loading flag and refreshes the adapter. The adapter
 * and the load callbacks share one list, so every change goes through addItem or an explicit
 * notify.
 */
package com.calmevel.morespace.ui.fragment.me;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.morespace.adapter2.InvitationDelegate;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter3.OnLoadMoreListener;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.GetMyInvitationRequest;
import com.calmevel.morespace.network.request.PostMyInvitationRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.GeneralResponse;
import com.calmevel.morespace.network.response.GetMyInvitationResponse;
import com.calmevel.morespace.network.response.model.Footer;
import com.calmevel.morespace.network.response.model.Invitation;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.ToastUtil;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyInvitationActivity extends BaseActivity {

    /**
     * Backing list given to the adapter in onCreate; it holds Invitation items plus, while a page
     * is loading, one trailing Footer.
     */
    private List<Object> invitations;
    private MoreAdapter adapter;
    private boolean hasMore = true;
    /**
     * Next page number to request, starting at 1; it advances only on a successful response, so a
     * failed page is requested again on the next load.
     */
    private int page = 1;

    /**
     * An ArrayList argument is spread into the list element by element; any other object,
     * including a List of another class, is appended as a single item.
     */
    private void addItem(Object obj) {
        if (obj instanceof ArrayList)
            invitations.addAll((Collection<? extends Object>) obj);
        else
            invitations.add(obj);
        MoreTypeHelper.notifyItems(adapter, invitations);
    }

    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {

        @Override
        public void onLoadMore(View view) {
            // The loading flag stops repeated scroll callbacks from adding more footers. No footer
            // is added to an empty list or when the last item is already a Footer.
            if (!loading) {
                loading = true;
                if (invitations.size() > 0) {
                    Object lastItem = invitations.get(invitations.size() - 1);
                    if (!(lastItem instanceof Footer)) {
                        Footer footer = new Footer();
                        addItem(footer);
                        // The full refresh is posted to the view's queue rather than run inside
                        // the scroll callback.
                        view.post(new Runnable() {

                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }

        @Override
        public boolean canLoadMore() {
            return hasMore;
        }

        @Override
        public void onLoadFinished(View view) {
            // The 500 ms delay keeps the footer on screen briefly before the request goes out; the
            // field page is read when the runnable runs.
            view.postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadInvitations(page);
                }
            }, 500);
        }
    };

    private void loadInvitations(final int page) {
        GetMyInvitationRequest myInvitationRequest = new GetMyInvitationRequest();
        myInvitationRequest.addParams("category", "all");
        myInvitationRequest.addParams("page", String.valueOf(page));
        myInvitationRequest.addParams("per_page", "10");
        new RequestLogic.Builder().setRequest(myInvitationRequest).setTaskId("getMyInvitation")
                .setListener(new KoalaTaskListener<GetMyInvitationResponse>() {
                    protected void handleResponse(GetMyInvitationResponse data) {
                        // On success, hasMore from the response decides whether scrolling may
                        // trigger another load; for example, a first page with more=true moves
                        // page from 1 to 2.
                        if (data.respCode == 0) {
                            hasMore = data.meta.more;
                            MyInvitationActivity.this.page++;
                            addItem(data.invitation_codes);
                        } else {
                            ErrorMessages.handleError(data.respError.code);
                        }
                        // Footers are removed and the loading flag cleared whatever the response
                        // code, so a failed page does not leave the list stuck in the loading
                        // state.
                        loadMoreListener.removeFooters(invitations);
                        loadMoreListener.loading = false;
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    protected void onResponse(GetMyInvitationResponse response) {
                        handleResponse(response);
                    }
                }).build().execute();
    }
    private View.OnClickListener copyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The code is read from the tapped view's tag and placed into the share host URL as
            // the invitation query value before it is copied.
            String invitationCode = (String) v.getTag(R.id.icc_tag_invitation_code);
            TextFormatter.copyToClipboard(NetworkConstants.getInstance().getShareHost() + "/active?invitation=" + invitationCode,MyInvitationActivity.this);
            ToastUtil.showToast(String.format(getString(R.string.code_share), invitationCode));
        }
    };

    // Posts the invitation request, then loads the invitation list.
    private void postInvitationAndLoad() {
        PostMyInvitationRequest request = new PostMyInvitationRequest();
        // The list load starts from this callback whatever the post response contains, so the
        // first page is requested only after the post has finished.
        new RequestLogic.Builder().setTaskId("postMyInvitation").setRequest(request).setListener(new KoalaTaskListener<GeneralResponse>() {

            protected void handleResponse(GeneralResponse data) {
                loadInvitations(page);
            }

            @Override
            protected void onResponse(GeneralResponse response) {
                handleResponse(response);
            }
        }).build().execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_invitation);
        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_invitation);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A copy-on-write list lets the network callbacks and scroll handlers change items without
        // breaking an iteration that is already running.
        invitations = new CopyOnWriteArrayList<Object>();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.invitation_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(loadMoreListener);
        adapter = new MoreAdapter();
        // The copy listener goes to the delegate so each Invitation row can call it; registerAll
        // is called after this mapping and before items are set.
        adapter.register(Invitation.class, new InvitationDelegate(copyClickListener));
        adapter.registerAll();
        adapter.setItems(invitations);
        recyclerView.setAdapter(adapter);
        postInvitationAndLoad();
    }
}
