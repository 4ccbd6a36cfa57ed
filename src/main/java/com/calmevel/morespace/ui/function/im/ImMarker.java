/*
 * Event implementation with no fields or methods, used as a marker.
 */
package com.calmevel.morespace.ui.function.im;

import com.calmevel.morespace.util.event.Event;

public class ImMarker implements Event {
}
