/*
 * Event with no data; when it arrives, MeFragment's subscriber rebuilds the drafts menu cell.
 */
package com.calmevel.morespace.ui.fragment.me;

import com.calmevel.morespace.util.event.Event;

public class DraftsChangedEvent implements Event {
}
