/*
 * Event that pairs a User with an int position; both fields are public and can still be changed
 * after construction.
 */
package com.calmevel.morespace.ui.function.mention;

import com.calmevel.morespace.network.response.model.User;
import com.calmevel.morespace.util.event.Event;

public class MentionUser implements Event {

    public int position;

    public User user;

    public MentionUser(User user, int position) {
        this.user = user;
        this.position = position;
    }
}
