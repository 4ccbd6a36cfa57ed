/*
 * Marker type with no fields or methods whose instances are Events.
 */
package com.calmevel.morespace.ui.fragment.message;

import com.calmevel.morespace.util.event.Event;

public class MessageBusTarget implements Event {
}
