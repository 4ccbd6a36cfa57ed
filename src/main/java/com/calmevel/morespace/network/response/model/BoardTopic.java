/*
 * Groups topics under an id and name; topics starts as an empty list, not null.
 */
package com.calmevel.morespace.network.response.model;

import java.util.ArrayList;
import java.util.List;

public class BoardTopic {
    public String id;
    public String name;
    public List<Topic> topics = new ArrayList<>();
}
