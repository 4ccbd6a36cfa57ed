/*
 * Event that carries one Board, held in a public field set by its constructor.
 */
package com.calmevel.morespace.integration;

import com.calmevel.morespace.network.response.model.Board;
import com.calmevel.morespace.util.event.Event;

public class BoardEvent implements Event {

    public Board board;

    public BoardEvent(Board b) {
        board = b;
    }
}
