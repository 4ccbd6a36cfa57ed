/*
 * Invitation record: invitee, code, and creation and use timestamps as strings.
 */
package com.calmevel.morespace.network.response.model;

public class Invitation {
    public String id;
    public User invitee;
    public String code;
    public String created_ts;
    public String used_ts;
}
