/*
 * Carries no data; PrivateLetterFragment scrolls to position 0 when it arrives.
 */
package com.calmevel.morespace.ui.function.im;

import com.calmevel.morespace.util.event.Event;

public class ScrollToTopEvent implements Event {
}
