/*
 * Reply summary with id, body, username and a deleted flag.
 */
package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

public class NotiReply implements Serializable {
    public String id;
    public String body;
    public boolean deleted;
    public String username;

}
