/*
 * Holds string lists for each topic and reply action, plus two admin flags. Each list starts as an
 * empty ArrayList rather than null, so contains() checks work before any assignment.
 */
package com.calmevel.morespace.network.response;

import java.util.ArrayList;
import java.util.List;

public class UserRolesResponse extends BaseResponse {
    public List<String> read_topic = new ArrayList<>();
    public List<String> move_topic = new ArrayList<>();
    public List<String> create_topic = new ArrayList<>();
    public List<String> update_topic = new ArrayList<>();

    public List<String> destroy_topic = new ArrayList<>();

    public List<String> read_reply = new ArrayList<>();
    public List<String> create_reply = new ArrayList<>();
    public List<String> update_reply = new ArrayList<>();
    public List<String> destroy_reply = new ArrayList<>();

    /**
     * The own variants are kept in lists separate from the general update and destroy lists above.
     */
    public List<String> update_own_topic = new ArrayList<>();
    public List<String> destroy_own_topic = new ArrayList<>();

    public List<String> update_own_reply = new ArrayList<>();
    public List<String> destroy_own_reply = new ArrayList<>();

    public List<String> close_topic = new ArrayList<>();
    public List<String> open_topic = new ArrayList<>();

    /**
     * Unlike the lists, these are plain booleans that are false unless set.
     */
    public boolean access_admin;
    public boolean ban_user;

}
