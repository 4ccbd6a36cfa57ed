package com.calmevel.morespace.controller;

import com.calmevel.morespace.util.event.Event;

/**
 * Bus event carrying whether all private chats are read (true) or some are unread (false).
 */
public class FlagEvent implements Event {
    public boolean enabled;

    public FlagEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
