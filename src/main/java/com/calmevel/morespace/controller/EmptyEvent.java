package com.calmevel.morespace.controller;

import com.calmevel.morespace.util.event.Event;

/**
 * Bus event with no payload meaning the session is no longer valid and the user is logged out.
 * Kept apart from integration.EmptyEvent, which means "space edited, reload".
 */
public class EmptyEvent implements Event {
}
