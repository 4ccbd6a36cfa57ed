/*
 * Bus event carrying a topic given at construction; listeners read it from the public topic field.
 */
package com.calmevel.morespace.ui.function.publishtopic;

import com.calmevel.morespace.network.response.TopicDetailResponse;
import com.calmevel.morespace.util.event.Event;

public class TopicPostEvent implements Event {
    public TopicDetailResponse topic;

    public TopicPostEvent(TopicDetailResponse topic) {
        this.topic = topic;
    }
}
