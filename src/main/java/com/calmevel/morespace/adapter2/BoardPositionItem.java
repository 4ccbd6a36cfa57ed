/*
 * Shows a Board as a list row with an icon and a name. bindViewHolder casts the item to Board. The
 * holder loads the icon when the board has an image and clears it when it does not, then sets the
 * name.
 */
package com.calmevel.morespace.adapter2;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class BoardPositionItem implements ItemViewType {

    @Override
    public int getType() {
        return 30;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater,parent);
    }

    public BoardPositionViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_board_position, parent, false);
        return new BoardPositionViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        // The holder must come from this class's createViewHolder and the item must be a Board, or
        // the casts throw ClassCastException.
        bindBoard((BoardPositionViewHolder)holder, (Board) object);
    }

    public void bindBoard(BoardPositionViewHolder holder, Board board) {
        holder.bind(board);
    }

    class BoardPositionViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView iconView;
        private MyTextView nameView;

        BoardPositionViewHolder(View itemView) {
            super(itemView);
            iconView = (SimpleDraweeView) itemView.findViewById(R.id.board_position_icon);
            nameView = (MyTextView) itemView.findViewById(R.id.board_position_name);
        }

        void bind(Board board) {
            // When image is null, the icon is cleared so that a recycled holder does not
            // keep showing another board's icon.
            if (board.image != null){
                iconView.setImageURI(board.image.url);
            } else {
                // The cast picks the Uri overload of setImageURI, because a bare null would match
                // more than one overload.
                iconView.setImageURI((Uri) null);
            }
            // The name is set on every bind, so recycled rows always show the current board's
            // name.
            nameView.setText(board.name);
        }
    }
}
