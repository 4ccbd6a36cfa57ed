package com.calmevel.morespace.ui.fragment.home;

import com.calmevel.morespace.util.event.Event;

/**
 * Names a reaction to take back from the open topic. TopicDetailActivity removes it on the server.
 */
public class ReactionRemovedEvent implements Event {
    public String reaction;

    public ReactionRemovedEvent(String reaction) {
        this.reaction = reaction;
    }
}
