/*
 * Holds a list of notifications and groups consecutive ones into MergeNotification buckets.
 * merge() walks the notifications in order and compares each item with the first item of the last
 * bucket through isMerge. Grouping therefore depends on list order, and only adjacent runs
 * combine. Both the outer result list and each bucket's list are CopyOnWriteArrayList instances.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Meta;
import com.calmevel.morespace.network.response.model.Notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationResponse extends BaseResponse {
    public List<Notification> notifications;

    public Meta meta;


    /**
     * Precondition: notifications is non-null. Example: topic_replied on topic A, topic_replied on
     * A, topic_favorited on A, then topic_replied on A yields three buckets of sizes 2, 1 and 1,
     * because a different kind starts a new bucket.
     */
    public List<MergeNotification> merge() {
        List<MergeNotification> response = new CopyOnWriteArrayList<>();
        for (int i = 0; i < notifications.size(); i++) {
            if (response.size() > 0) {
                Notification currentNotificaton = notifications.get(i);
                MergeNotification beforeMergeNotification = response.get(response.size() - 1);
                // The comparison uses the bucket's first item, not its most recent one.
                Notification beforeNotificaton = beforeMergeNotification.mergeList.get(0);
                if (isMerge(currentNotificaton, beforeNotificaton)) {
                    response.get(response.size() - 1).mergeList.add(notifications.get(i));
                } else {
                    MergeNotification mergeNotification = new MergeNotification();
                    mergeNotification.mergeList = new CopyOnWriteArrayList<>();
                    mergeNotification.mergeList.add(notifications.get(i));
                    response.add(mergeNotification);
                }
            } else {
                MergeNotification mergeNotification = new MergeNotification();
                mergeNotification.mergeList = new CopyOnWriteArrayList<>();
                mergeNotification.mergeList.add(notifications.get(i));
                response.add(mergeNotification);
            }
        }
        return response;
    }


    /**
     * Returns true only when the kinds are equal and the kind is one listed below. The two reply
     * kinds compare parent_reply ids, the topic kinds compare topic ids, and any other kind never
     * merges.
     */
    private boolean isMerge(Notification notification, Notification mergeNotification) {
        boolean merge = false;
        if (notification.kind.equals(mergeNotification.kind)) {
            switch (notification.kind) {
                case "reply_replied":
                case "mentioned_in_child_reply":
                    merge = notification.content.parent_reply.id.equals(mergeNotification.content.parent_reply.id);
                    break;
                case "topic_replied":
                case "mentioned_in_parent_reply":
                    merge = notification.content.topic.id.equals(mergeNotification.content.topic.id);
                    break;
                case "topic_favorited":
                case "topic_reacted":
                case "mentioned_in_topic":
                    merge = notification.content.topic.id.equals(mergeNotification.content.topic.id);
                    break;
            }
        }
        return merge;
    }

    public class MergeNotification {
        public List<Notification> mergeList;
    }
}
