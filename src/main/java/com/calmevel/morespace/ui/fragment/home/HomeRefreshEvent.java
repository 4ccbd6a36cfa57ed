/*
 * Empty event posted when the latest list sees a newer topic; HomeFragment then shows a message
 * dot.
 */
package com.calmevel.morespace.ui.fragment.home;

import com.calmevel.morespace.util.event.Event;

public class HomeRefreshEvent implements Event {
}
