/*
 * Event posted after the server stars (true) or unstars (false) a topic; it carries no topic id.
 */
package com.calmevel.morespace.ui.function.topicoperation;

import com.calmevel.morespace.util.event.Event;

public class TopicStarredEvent implements Event {
    public boolean starred;

    public TopicStarredEvent(boolean starred) {
        this.starred = starred;
    }
}
