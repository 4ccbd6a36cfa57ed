/*
 * Chat message with sender, text, attachment and timestamp, plus display flags; setMessageType
 * maps the IN_MESSAGE or OUT_MESSAGE string to one of two empty marker classes kept in typeClass.
 */
package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

public class ConversationMessage {

    public static final String IN_MESSAGE = "in_message";
    public static final String OUT_MESSAGE = "out_message";
    public String id;
    public String channel;
    public User sender;
    public String unique_id;
    public String text;
    public MessageAttachment attachment;
    public String ts;
    public String media_type;

    public boolean showTime;
    public boolean loading;
    public boolean failed;
    /**
     * Transient: the message is stored as Gson JSON, and Gson cannot write a Class.
     */
    public transient Class typeClass;


    /**
     * Any other string leaves typeClass unchanged, and a null type throws NullPointerException
     * because a switch on a String dereferences it.
     */
    public void setMessageType(String type) {
        switch (type) {
            case ConversationMessage.IN_MESSAGE:
                typeClass = InMessage.class;
                break;
            case ConversationMessage.OUT_MESSAGE:
                typeClass = OutMessage.class;
                break;
        }
    }

    /**
     * Abstract and empty: only its Class object is used, as a tag stored by setMessageType.
     */
    public abstract static class OutMessage implements Serializable {

    }

    public abstract static class InMessage implements Serializable {

    }
}
