/*
 * Bus event carrying a topic as a draft; the topic is set after construction.
 */
package com.calmevel.morespace.ui.function.publishtopic;

import com.calmevel.morespace.network.response.TopicDetailResponse;
import com.calmevel.morespace.util.event.Event;

public class TopicDraftEvent implements Event {
    public TopicDetailResponse topic;
}
