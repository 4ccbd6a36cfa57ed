/*
 * Bus event carrying a changed Topic; both topic lists match it by id and redraw those rows.
 */
package com.calmevel.morespace.ui.fragment.home;

import com.calmevel.morespace.network.response.model.Topic;
import com.calmevel.morespace.util.event.Event;

public class TopicEvent implements Event {

    public Topic topic;
    public TopicEvent(Topic topic) {
        this.topic = topic;
    }
}
