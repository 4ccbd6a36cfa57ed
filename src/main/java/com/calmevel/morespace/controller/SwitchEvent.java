package com.calmevel.morespace.controller;

import com.calmevel.morespace.util.event.Event;

/**
 * Bus event to show (true) or hide (false) the board publish button while the list scrolls.
 */
public class SwitchEvent implements Event {
    public boolean enabled;

    public SwitchEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
