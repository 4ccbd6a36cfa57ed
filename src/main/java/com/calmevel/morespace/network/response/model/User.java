/*
 * User id, name, bio and avatar; the transient isCommit flag is dropped on serialization.
 */
package com.calmevel.morespace.network.response.model;

import com.calmevel.morespace.network.response.AvatarResponse;
import com.calmevel.morespace.network.response.SessionResponse;

import java.io.Serializable;

public class User implements Serializable {
    public String id;
    public String username;
    public String bio;
    public AvatarResponse avatar;
    public String avatar_url;

    public transient boolean isCommit;

    /**
     * Copies id, username, avatar and bio into a new SessionResponse; avatar is the same object,
     * not a copy, and avatar_url and isCommit are not carried over.
     */
    public SessionResponse cloneSession() {
        SessionResponse response = new SessionResponse();
        response.id = this.id;
        response.username = this.username;
        response.avatar = this.avatar;
        response.bio = this.bio;
        return response;
    }

}
