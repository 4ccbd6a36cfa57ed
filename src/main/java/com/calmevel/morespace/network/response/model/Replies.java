/*
 * Reply in a thread that can hold nested replies, its topic and an attachment; setTypeClass turns
 * the PARENT_REPLY or CHILD_REPLY string into one of two empty marker classes held in typeClass,
 * and clone copies a PublishReplyResponse into a new Replies and tags it the same way.
 */
package com.calmevel.morespace.network.response.model;

import com.calmevel.morespace.network.response.PublishReplyResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Replies implements Serializable {
    public static final String CHILD_REPLY = "child_reply";
    public static final String PARENT_REPLY = "parent_reply";
    public String id;
    public String body;
    public String parent_id;
    public User user;
    public String ts;
    public String floor_no;
    public int replies_count;
    public boolean deleted;
    public Reactions reactions_count;
    /**
     * Both lists start empty rather than null, so a fresh Replies can be iterated without checks.
     */
    public List<String> my_reaction = new ArrayList<>();
    public List<Replies> replies = new ArrayList<>();

    public Topic topic;
    public ReplyAttachment attachment;


    public Class typeClass;

    /**
     * Transient and separate from the floor_no string, so serialization drops it and it returns to
     * 0.
     */
    public transient int floor;

    /**
     * Any other string leaves typeClass unchanged; a null type throws NullPointerException from
     * the String switch.
     */
    public void setTypeClass(String type) {
        switch (type) {
            case Replies.PARENT_REPLY:
                typeClass = ParentReply.class;
                break;
            case Replies.CHILD_REPLY:
                typeClass = ChildReply.class;
                break;
        }
    }

    /**
     * Fields are copied by reference, so the lists, user, topic and attachment are shared with the
     * response; deleted is not copied and stays false.
     */
    public static Replies clone(PublishReplyResponse response, String type) {
        Replies replies = new Replies();
        replies.id = response.id;
        replies.body = response.body;
        replies.ts = response.ts;
        replies.parent_id = response.parent_id;
        replies.replies_count = response.replies_count;
        replies.reactions_count = response.reactions_count;
        replies.user = response.user;
        replies.my_reaction = response.my_reaction;
        replies.replies = response.replies;
        replies.topic = response.topic;
        replies.floor = response.floor;
        replies.floor_no = response.floor_no;
        replies.attachment = response.attachment;
        replies.setTypeClass(type);
        return replies;
    }

    /**
     * Abstract and empty: only its Class object is used, as a tag stored by setTypeClass.
     */
    public abstract static class ParentReply {

    }

    public abstract static class ChildReply {

    }
}
