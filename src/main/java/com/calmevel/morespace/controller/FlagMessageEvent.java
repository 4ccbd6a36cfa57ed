package com.calmevel.morespace.controller;

import com.calmevel.morespace.util.event.Event;

/**
 * Bus event for the message/notification badge. message is null, "message" or "notification";
 * enabled true means the badge may be hidden.
 */
public class FlagMessageEvent implements Event {
    public boolean enabled;
    public String message;

    public FlagMessageEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public FlagMessageEvent(boolean enabled, String message) {
        this.enabled = enabled;
        this.message = message;
    }
}
