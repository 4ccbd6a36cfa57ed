package com.calmevel.morespace.network.response.model;

public class TopicBoardTitle {
    /**
     * Both fields are set here, by the constructor declared before them.
     */
    public TopicBoardTitle(String title , String id) {
        this.title = title;
        this.id = id;
    }

    public String title;
    public String id;
}
