/*
 * Space with identifier, name, description, creation time, webmaster and icon; isLoading and
 * bannerSize are transient, so serialization drops them and they return to defaults.
 */
package com.calmevel.morespace.network.response.model;

import com.calmevel.morespace.network.response.AvatarResponse;

import java.io.Serializable;

public class Space implements Serializable {
    public String id;
    public String identifier;
    public String name;
    public String description;
    public String created_ts;
    public User webmaster;
    public AvatarResponse icon;

    public transient boolean isLoading;
    public transient int bannerSize;
}
