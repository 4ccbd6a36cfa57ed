/*
 * Holds a user's profile, login methods, access Token, counts, level, ban end time and last Space.
 * Most fields default to empty strings or new objects, so reading them needs no null check.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.network.response.model.Token;
import com.calmevel.morespace.network.response.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SessionResponse extends BaseResponse implements Serializable {
    public String id = "";
    public String username = "";
    public AvatarResponse avatar = new AvatarResponse();
    public String bio = "";
    public String country_code = "";
    public String phone_number = "";

    public List<String> login_methods = new ArrayList<>();

    /**
     * True when login_methods contains the exact string mobile; the match is case-sensitive, and
     * an empty list gives false.
     */
    public boolean isBindMobile() {
        return login_methods.contains("mobile");
    }

    public String push_id = "";

    public Token access_token = new Token();

    public int topics_count;
    public int replies_count;
    public int level;

    /**
     * Stored as a long and zero unless set.
     */
    public long ban_end_ts;
    public String level_string = "";

    public Space last_space;

    /**
     * Builds a User from id, avatar, username and bio only; the avatar object is shared, not
     * copied.
     */
    public User cloneUser() {
        User user = new User();
        user.id = this.id;
        user.avatar = this.avatar;
        user.username = this.username;
        user.bio = this.bio;
        return user;
    }
}
