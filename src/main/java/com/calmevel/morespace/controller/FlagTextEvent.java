package com.calmevel.morespace.controller;

import com.calmevel.morespace.util.event.Event;

/**
 * Bus event carrying a search keyword. enabled true means a user search, false a topic search.
 */
public class FlagTextEvent implements Event {
    public boolean enabled;
    public String text;

    public FlagTextEvent(boolean enabled, String text) {
        this.enabled = enabled;
        this.text = text;
    }
}
