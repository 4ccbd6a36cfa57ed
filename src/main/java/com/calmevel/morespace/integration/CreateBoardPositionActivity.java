/*
 * Lists boards from the server so the user can choose where a board sits, then reports the choice
 * back to the caller's row. Boards load into one list that the adapter draws, and the user
 * reorders them by long-press dragging. When the caller passes a starting position, a new-board
 * placeholder is inserted there and becomes selectedBoard. Commit posts the 1-based index of
 * selectedBoard as a UserListEvent aimed at the caller's row index, then closes.
 */
package com.calmevel.morespace.integration;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;

import com.calmevel.morespace.adapter3.MoreAdapter;
import com.calmevel.morespace.adapter3.MoreTypeHelper;
import com.calmevel.morespace.adapter2.BoardPositionItem;
import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.koalahttp.KoalaTaskListener;
import com.calmevel.morespace.network.koalahttp.RequestLogic;
import com.calmevel.morespace.network.request.BoardsRequest;
import com.calmevel.morespace.network.response.BaseResponse;
import com.calmevel.morespace.network.response.BoardsResponse;
import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.util.ErrorMessages;
import com.calmevel.morespace.util.event.EventBus;
import com.calmevel.morespace.views.SoleToolbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CreateBoardPositionActivity extends BaseActivity {
  /**
   * The board whose place is reported on commit: the board passed in, or the placeholder made in
   * loadBoards when a starting position was given.
   */
  private Board selectedBoard;
  private List<Object> items;
  private MoreAdapter adapter;
  private RecyclerView recyclerView;
  /**
   * Row index in the caller's list that the result is addressed to; -1 when the extra is missing.
   */
  private int adapterPosition;
  /**
   * 1-based starting place for a new board; -1 means no placeholder is added.
   */
  private int initialPosition;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_board_position);
    selectedBoard = (Board) getIntent().getSerializableExtra("intent_board");
    adapterPosition = getIntent().getIntExtra("intent_board_adapter_position", -1);
    initialPosition = getIntent().getIntExtra("intent_board_position", -1);

    items = new CopyOnWriteArrayList<>();
    SoleToolbar toolbar = (SoleToolbar) findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.board_position_title);
    toolbar.setNavigationIcon(R.mipmap.icon_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    setToolbarMenu(toolbar, R.menu.menu_commit, new Toolbar.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        confirmSelection();
        return false;
      }
    });

    recyclerView = (RecyclerView) findViewById(R.id.create_board_position_list);
    recyclerView.setHasFixedSize(true);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new MoreAdapter();
    adapter.registerAll();
    adapter.register(Board.class, new BoardPositionItem());
    recyclerView.setAdapter(adapter);

    adapter.setItems(items);
    dragHelper.attachToRecyclerView(recyclerView);
    loadFirstPage();
  }

  // lets the boards be reordered by dragging up and down
  private ItemTouchHelper dragHelper =
      new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override public int getMovementFlags(RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder) {
          return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override public boolean isLongPressDragEnabled() {
          return true;
        }

        // Moves the item one step at a time with adjacent swaps, so the rows in between shift by
        // one. For example, moving from 1 to 3 swaps 1 with 2, then 2 with 3. The dragged board
        // ends at 3, and the two boards that followed it each move up one.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
            RecyclerView.ViewHolder target) {
          int fromPosition = viewHolder.getAdapterPosition();
          int toPosition = target.getAdapterPosition();
          if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
              Collections.swap(items, i, i + 1);
            }
          } else {
            for (int i = fromPosition; i > toPosition; i--) {
              Collections.swap(items, i, i - 1);
            }
          }
          adapter.notifyItemMoved(fromPosition, toPosition);
          return true;
        }

        @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
      });

  /**
   * A list response is added element by element, and any other object is added as a single item.
   */
  private void addItems(Object items) {
    if (items instanceof ArrayList) {
      this.items.addAll((Collection) items);
    } else {
      this.items.add(items);
    }
    MoreTypeHelper.notifyItems(adapter, this.items);
    adapter.notifyDataSetChanged();
  }

  /**
   * Requests the given page, ten boards per page, and appends the result to items.
   */
  private void loadBoards(final int page) {
    BoardsRequest boardsRequest = new BoardsRequest();
    boardsRequest.addParams("page", String.valueOf(page));
    boardsRequest.addParams("per_page", "10");
    new RequestLogic.Builder().setTaskId("boards").setRequest(boardsRequest)
        .setListener(new KoalaTaskListener<BoardsResponse>() {
          protected void handleResponse(BoardsResponse response) {
            if (response.respCode == 0) {
              addItems(response.boards);
              if (initialPosition != -1) {
                selectedBoard = new Board();
                selectedBoard.name = getString(R.string.new_board);
                // Converts the 1-based position to a list index; position 1 puts the placeholder
                // first.
                items.add(initialPosition - 1, selectedBoard);
              }
            } else {
              ErrorMessages.handleError(response.respError.code);
            }
          }

          @Override protected void onResponse(BoardsResponse response) {
            handleResponse(response);
          }
        }).build().execute();
  }

  /**
   * The first page is requested as page 0.
   */
  private void loadFirstPage() {
    loadBoards(0);
  }

  /**
   * Without a caller row index, nothing is posted. Otherwise the board's list index is found with
   * indexOf and sent 1-based, so a board at index 2 is reported as "3".
   */
  private void confirmSelection() {
    if (adapterPosition != -1) {
      int index = items.indexOf(selectedBoard);
      EventBus.getInstance()
          .post(new UserListEvent(String.valueOf(index + 1), adapterPosition));
    }
    finish();
  }
}
