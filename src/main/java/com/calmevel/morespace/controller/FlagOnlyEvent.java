package com.calmevel.morespace.controller;

import com.calmevel.morespace.util.event.Event;

/**
 * Bus event posted when the search box opens (true) or closes (false).
 */
public class FlagOnlyEvent implements Event {
    public boolean enabled;

    public FlagOnlyEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
