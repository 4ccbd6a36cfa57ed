/*
 * Event type with no fields, so posting it carries nothing beyond its type.
 */
package com.calmevel.morespace.integration;

import com.calmevel.morespace.util.event.Event;

public class EmptyEvent implements Event {
}
