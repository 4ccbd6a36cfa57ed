/*
 * Lists the drafts kept in DraftDatabase and lets a long press delete one after the user confirms.
 * onCreate reads the database. If there are no drafts, it only shows the empty layout and creates
 * neither the adapter nor the subscription. Otherwise it builds an adapter whose DraftItem
 * delegate gets the long-click listener, fills items, and subscribes draftsChangedListener, which
 * rebuilds the list from the database on each MeEvent. When the last draft goes, the empty layout
 * is shown and a DraftsChangedEvent is posted. onDestroy unsubscribes only when the adapter
 * exists, which matches the conditional subscription.
 */
package com.calmevel.morespace.ui.fragment.me;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.calmevel.morespace.adapter2.DraftItem;
import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.database.Draft;
import com.calmevel.morespace.database.DraftDatabase;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.util.event.Subscriber;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DraftsActivity extends BaseActivity {

    /**
     * Stays null when there were no drafts at launch; onDestroy uses this to tell whether the
     * subscriber was registered.
     */
    private MoreAdapter adapter;
    private List<Object> items;

    private RelativeLayout emptyLayout;

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The row view carries its Draft under the icc_tag_draft tag.
            Draft draft = (Draft) v.getTag(R.id.icc_tag_draft);
            // The index is looked up at the press: the row's position tag is set when it is bound
            // and goes stale once a row above it has been removed.
            int position = items.indexOf(draft);
            showDeleteDialog(draft, position);
            return true;
        }
    };


    /**
     * Confirming deletes the draft from the database first, then removes the row at the given
     * index with an item-removed animation. Back only closes the dialog.
     */
    private void showDeleteDialog(final Draft draft, final int position) {
        new AlertDialog.Builder(this).setMessage(R.string.delete_draft)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DraftDatabase.deleteDraft(draft.draftId);
                        items.remove(position);
                        adapter.notifyItemRemoved(position);
                        // Once the last row is gone, the empty layout is shown and the change is
                        // broadcast.
                        if (items.isEmpty()) {
                            showEmptyDrafts();
                        }
                    }
                }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();

    }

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

    /**
     * Each MeEvent rebuilds the whole list from the database rather than patching it. The adapter
     * is non-null here because this listener is registered only after the adapter is made.
     */
    Subscriber<MeEvent> draftsChangedListener = new Subscriber<MeEvent>() {
        @Override
        public void onEvent(MeEvent event) {
            items.clear();
            addItems(DraftDatabase.getDrafts());
            adapter.notifyDataSetChanged();
            if (items.isEmpty()) {
                showEmptyDrafts();
            }
        }
    };

    /**
     * As well as showing the empty layout, this posts a DraftsChangedEvent so that other
     * subscribers learn there are no drafts left.
     */
    public void showEmptyDrafts() {
        emptyLayout.setVisibility(View.VISIBLE);
        EventBus.getInstance().post(new DraftsChangedEvent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drafts);

        emptyLayout = (RelativeLayout)findViewById(R.id.draft_null_layout);

        SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.drafts));
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DraftsActivity.this.finish();
            }
        });

        RecyclerView rv = (RecyclerView) findViewById(R.id.draft_list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        // The list is created before the empty check, so it is never null even when no adapter is
        // made.
        items = new CopyOnWriteArrayList<>();

        // With no drafts, no adapter is set on the list and no subscriber is registered.
        if (DraftDatabase.getDrafts().isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            adapter = new MoreAdapter();
            adapter.registerAll();
            adapter.register(Draft.class, new DraftItem(longClickListener));
            adapter.setItems(items);

            addItems(DraftDatabase.getDrafts());
            rv.setAdapter(adapter);
            // The default animator plays the notifyItemRemoved animation when a draft is deleted.
            rv.setItemAnimator(new DefaultItemAnimator());

            EventBus.getInstance().register(draftsChangedListener);
        }

    }

    @Override
    protected void onDestroy() {
        // The adapter doubles as a marker that the subscriber was registered in onCreate.
        if (adapter != null) {
            EventBus.getInstance().unregister(draftsChangedListener);
        }
        super.onDestroy();
    }

}
