/*
 * Bus event carrying a Replies object to subscribers through its public field.
 */
package com.calmevel.morespace.ui.fragment.home;

import com.calmevel.morespace.network.response.model.Replies;
import com.calmevel.morespace.util.event.Event;

public class RepliesEvent implements Event {

    public Replies replies;
    public RepliesEvent(Replies replies) {
        this.replies = replies;
    }
}
