/*
 * Event posted after the server closes (true) or reopens (false) a topic; it carries no topic id.
 */
package com.calmevel.morespace.ui.function.topicoperation;

import com.calmevel.morespace.util.event.Event;

public class TopicClosedEvent implements Event {
    public boolean closed;

    public TopicClosedEvent(boolean closed) {
        this.closed = closed;
    }
}
