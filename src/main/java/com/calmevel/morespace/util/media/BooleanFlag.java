/*
 * Event that carries one public on/off flag.
 */
package com.calmevel.morespace.util.media;

import com.calmevel.morespace.util.event.Event;

public class BooleanFlag implements Event {
    public boolean enabled;
    public BooleanFlag(boolean enabled) {
        this.enabled=enabled;
    }
}
