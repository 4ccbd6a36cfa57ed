package com.calmevel.morespace.controller;

import com.calmevel.morespace.util.event.Event;

/**
 * Bus event asking home to switch the main tab. name is the full class name of the target
 * fragment or activity.
 */
public class NamedFlagEvent implements Event {
    public String name;
    public boolean enabled;

    public NamedFlagEvent(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }
}
