/*
 * Pairs an icon string with a username, both set by the constructor.
 */
package com.calmevel.morespace.network.response.model;

public class IntegrationUser {
    public String icon;
    public String username;

    public IntegrationUser(String icon, String username) {
        this.icon = icon;
        this.username = username;
    }
}
