/*
 * Renders board rows in a RecyclerView. createViewHolder inflates the board row layout, and
 * bindViewHolder casts the item to Board and fills the cover image, name and the two topic counts.
 * A tap goes to the listener given to the constructor. When that listener is null, a tap opens
 * BoardContentActivity with the board's name and id. For users whose roles have access_admin set,
 * a long press opens a centered dialog that leads either to CreateBoardActivity for editing or to
 * BoardDeleter for deletion.
 */
package com.calmevel.morespace.adapter2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.CreateBoardActivity;
import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.ui.fragment.board.BoardContentActivity;
import com.calmevel.morespace.ui.function.board.BoardDeleter;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.UserPreferences;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class BoardItemDelegate implements ItemViewType {

    /**
     * May be null, in which case each row gets its own listener that opens the board's content
     * screen.
     */
    private View.OnClickListener itemClickListener;

    public BoardItemDelegate(View.OnClickListener clickListener) {
        itemClickListener = clickListener;
    }

    @Override
    public int getType() {
        // Fixed view-type code for board rows. The other delegates shown here return 1, 19, 21, 25
        // or a layout id.
        return 9;
    }

    public BoardViewHolder createBoardHolder(LayoutInflater inflater, ViewGroup parent) {
        View boardView = inflater.inflate(R.layout.item_view_board, parent, false);
        return new BoardViewHolder(boardView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        // Both casts are unchecked. The holder must come from this delegate's createViewHolder and
        // the item must be a Board, or a ClassCastException is thrown.
        bindBoard((BoardViewHolder) holder, (Board) item);
    }

    public void bindBoard(BoardViewHolder holder, Board item) {
        holder.bind(item);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createBoardHolder(inflater, parent);
    }

    class BoardViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView coverImage;
        private MyTextView nameView;
        private MyTextView todayCountView;
        private MyTextView topicCountView;
        /**
         * Context of the row view, kept for building the admin dialog and the intents it starts.
         */
        private Context context;

        BoardViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            coverImage = (SimpleDraweeView) itemView.findViewById(R.id.board_item_image);
            nameView = (MyTextView) itemView.findViewById(R.id.board_item_name);
            todayCountView = (MyTextView) itemView.findViewById(R.id.board_item_topic_today_count);
            topicCountView = (MyTextView) itemView.findViewById(R.id.board_item_topic_count);
        }

        void bind(final Board board) {
            if (board.image != null) {
                // The resize parameter built from the view is appended to the image URL, so the
                // request carries a size fitted to the cover view.
                coverImage.setImageURI(board.image.url + TextFormatter.buildImageResizeParam(coverImage));
            } else {
                // Clearing the URI explicitly keeps a recycled holder from still showing the
                // previous board's cover.
                coverImage.setImageURI((Uri) null);
            }
            nameView.setText(board.name);
            topicCountView.setText(String.valueOf(board.topics_count));
            todayCountView.setText(String.valueOf(board.today_topics_count));
            // Stores the board id under icc_rv_click_id so a shared click listener can tell which
            // board was tapped.
            itemView.setTag(R.id.icc_rv_click_id, board.id);
            if (itemClickListener != null) {
                itemView.setOnClickListener(itemClickListener);
            } else {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(itemView.getContext(), BoardContentActivity.class);
                        intent.putExtra("intent_toolbar_titile", board.name);
                        intent.putExtra("intent_board_id", board.id);
                        itemView.getContext().startActivity(intent);
                    }
                });
            }
            // The long-press listener is attached only when the current user's roles grant admin
            // access. Returning true consumes the long press, so no ordinary click fires after it.
            if (UserPreferences.getInstance().getUserRoles().access_admin) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showEditDialog(board);
                        return true;
                    }
                });
            }
        }

        void showEditDialog(final Board board) {
            // The dialog is shown first, and only then is its window given the custom layout, size
            // and gravity.
            final AlertDialog dialog = new AlertDialog.Builder(context, R.style.DialogStyle).create();
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.widget_view_edit_dialog);
            WindowManager.LayoutParams lp = window.getAttributes();
            // The width leaves 80dp in total, or 40dp per side once centered. For example, on a
            // 1080px-wide screen where 80dp is 240px, the dialog is 840px wide.
            lp.width = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(80);
            // Dims the content behind the dialog by half.
            lp.dimAmount =0.5f;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);

            final MyTextView editTitle = (MyTextView)window.findViewById(R.id.edit_title);
            final MyTextView deleteTitle = (MyTextView)window.findViewById(R.id.delete_title);
            editTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, CreateBoardActivity.class);
                    // The whole Board goes into the intent, which compiles only because Board is
                    // Serializable or Parcelable; the toolbar title is set to the edit string.
                    intent.putExtra("intent_board", board);
                    intent.putExtra("intent_toolbar_titile", context.getString(R.string.edit_board));
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            });
            deleteTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirmation and the deletion itself are left to BoardDeleter, and this menu
                    // dialog closes as soon as it hands over.
                    BoardDeleter.showDeleteDialog(board, context);
                    dialog.dismiss();
                }
            });
        }
    }
}
