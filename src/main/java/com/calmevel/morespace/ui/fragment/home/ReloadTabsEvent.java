/*
 * Empty event that makes HomeFragment rebuild its tab pages and adapter.
 */
package com.calmevel.morespace.ui.fragment.home;

import com.calmevel.morespace.util.event.Event;

public class ReloadTabsEvent implements Event {
}
