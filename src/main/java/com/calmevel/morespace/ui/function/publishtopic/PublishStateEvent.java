/*
 * Bus event telling listeners whether the publish action should be enabled.
 */
package com.calmevel.morespace.ui.function.publishtopic;

import com.calmevel.morespace.util.event.Event;

public class PublishStateEvent implements Event {
    public boolean enabled;

    public PublishStateEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
