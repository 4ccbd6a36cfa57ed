/*
 * Event carrying a name and a count, plus an optional map of users keyed by string. The
 * two-argument constructor leaves users null, so events built that way carry no map.
 */
package com.calmevel.morespace.integration;

import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.util.event.Event;

import java.util.Map;

public class UserListEvent implements Event {

    public String name;

    public int count;

    public Map<String, User> users;

    public UserListEvent(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public UserListEvent(String name, int count, Map<String, User> users) {
        this.name = name;
        this.count = count;
        this.users = users;
    }
}
