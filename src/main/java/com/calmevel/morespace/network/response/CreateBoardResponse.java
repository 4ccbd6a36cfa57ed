/*
 * Holds the fields of one board, with a clone() that converts them into a model Board.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Board;

public class CreateBoardResponse extends BaseResponse {
    public String id;
    public String name;

    public int topics_count;
    public int today_topics_count;

    public AvatarResponse image;

    /**
     * These four flags are transient, so Java serialization skips them, and clone() does not copy
     * them.
     */
    public transient boolean delete;
    public transient boolean read;
    public transient boolean create;
    public transient boolean update;


    /**
     * Overrides Object.clone with a covariant Board return, copying only id, name,
     * today_topics_count and image; the image object is shared, not duplicated.
     */
    public Board clone() {
        Board board = new Board();
        board.id = this.id;
        board.name = this.name;
        board.today_topics_count = this.today_topics_count;
        board.image = this.image;
        return board;
    }

}
