/*
 * Renders a board row. The view type is the layout resource id, so getType doubles as the layout
 * to inflate. The holder shows the board's image, its name and a select mark. The single click
 * listener passed to the constructor is attached to every row, and each row carries its Board as a
 * tag under icc_tag_board, so that listener can tell which board was tapped.
 */
package com.calmevel.morespace.adapter2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Board delegate is a wrapper of board holder view presentation.
 */
public class BoardDelegate implements ItemViewType {

    private View.OnClickListener clickListener;

    public BoardDelegate(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getType() {
        return R.layout.item_view_topic_board;
    }

    public BoardHolder createBoardHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getType(), parent, false);
        return new BoardHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bindBoard((BoardHolder) holder, (Board) item);
    }

    public void bindBoard(BoardHolder holder, Board board) {
        holder.bind(board);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createBoardHolder(inflater, parent);
    }

    class BoardHolder extends RecyclerView.ViewHolder {

        private Context context;
        private SimpleDraweeView imageView;
        private MyTextView nameView;
        private ImageView selectIcon;

        BoardHolder(View view) {
            super(view);
            context = view.getContext();
            imageView = (SimpleDraweeView) view.findViewById(R.id.board_item_image);
            nameView = (MyTextView) view.findViewById(R.id.board_item_name);
            selectIcon = (ImageView) view.findViewById(R.id.board_item_select);
            // The tint does not depend on data, so it is applied once per holder instead of on
            // every bind.
            selectIcon.setColorFilter(context.getResources().getColor(R.color.focus));
        }

        void bind(Board data) {
            if (data.image != null) {
                // The resize parameter built from the view is appended to the image URL.
                imageView.setImageURI(data.image.url + TextFormatter.buildImageResizeParam(imageView));
            } else {
                // A null URI clears the picture so that a recycled row does not keep the previous
                // board's image.
                imageView.setImageURI((String) null);
            }
            nameView.setText(data.name);
            if (data.select) {
                selectIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so the row layout stays the same whether or
                // not the board is selected.
                selectIcon.setVisibility(View.INVISIBLE);
            }
            // The tag is reset on every bind because holders are reused for other boards.
            itemView.setTag(R.id.icc_tag_board, data);
            itemView.setOnClickListener(clickListener);
        }
    }
}
