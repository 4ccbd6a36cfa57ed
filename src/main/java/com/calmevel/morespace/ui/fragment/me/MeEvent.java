/*
 * Empty marker event that implements Event and has no fields or behavior.
 */
package com.calmevel.morespace.ui.fragment.me;

import com.calmevel.morespace.util.event.Event;

public class MeEvent implements Event {
}
