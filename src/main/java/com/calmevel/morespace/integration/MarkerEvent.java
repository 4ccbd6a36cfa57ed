/*
 * Event with no data; only its type tells it apart from other events.
 */
package com.calmevel.morespace.integration;

import com.calmevel.morespace.util.event.Event;

public class MarkerEvent implements Event {

    public MarkerEvent() {
    }
}
