/*
 * Carries no data; MoreWebView posts one on the EventBus when its page first reaches full
 * progress.
 */
package com.calmevel.morespace.ui.function.web;

import com.calmevel.morespace.util.event.Event;

public class WebPageEvent implements Event {
}
