/*
 * Event carrying one Space, set by the constructor in a public mutable field.
 */
package com.calmevel.morespace.integration;

import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.util.event.Event;

public class SpaceEvent implements Event {
    public Space space;

    public SpaceEvent(Space space) {
        this.space = space;
    }
}
