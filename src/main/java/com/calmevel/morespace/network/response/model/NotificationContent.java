/*
 * Notification payload with optional topic, reply, board and reaction fields; end_ts is a long
 * while the other timestamps here are strings.
 */
package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

public class NotificationContent implements Serializable {
    public String reaction;
    public Topic topic;
    public Replies reply;
    public Replies child_reply;
    public Replies parent_reply;
    public NotiBoard board;
    public String username;
    public long end_ts;

}
