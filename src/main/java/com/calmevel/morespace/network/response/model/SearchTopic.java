package com.calmevel.morespace.network.response.model;

/**
 * Search hit with topic text, a replies count as a string, and its board and space.
 */
public class SearchTopic {
    public String id;
    public String ts;
    public String title;
    public String body;
    public String replies_count;
    public Board board;
    public Space space;
}
