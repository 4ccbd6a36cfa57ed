/*
 * Event posted by BoardDeleter after the server confirms deletion, carrying the deleted board.
 */
package com.calmevel.morespace.ui.function.board;

import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.util.event.Event;

public class BoardDeleteEvent implements Event {
    public Board board;

    public BoardDeleteEvent(Board board) {
        this.board = board;
    }
}
