package com.calmevel.morespace.ui.fragment.home;

import com.calmevel.morespace.util.event.Event;

/**
 * Posted once a topic has loaded. The topic screen keeps it as the topic's state and builds its
 * action menus from it: the board picks the role lists, the author id tells own topics apart, and
 * starred and closed choose between star/unstar and close/open. Starred and closed are updated in
 * place as the topic changes.
 */
public class TopicInfo implements Event {
    public boolean closed;
    public boolean starred;
    public String boardId;
    public String authorId;

    public TopicInfo(boolean closed, boolean starred, String boardId, String authorId) {
        this.closed = closed;
        this.starred = starred;
        this.boardId = boardId;
        this.authorId = authorId;
    }
}
