/*
 * Topic summary whose user and board start as new empty objects, so reading topic.user.id on a
 * fresh Topic gives null instead of throwing; the counts are strings.
 */
package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

public class Topic implements Serializable {
    public String id;
    public String kind;
    public String title;
    public User user = new User();
    public String excerpt;
    public String attachment_url;
    public String attachment_type;
    public String ts;
    public Board board = new Board();
    public String board_id;
    public String replies_count;
    public String views_count;
    public boolean deleted;
}
