/*
 * Holds a banner's data as public fields; as a Serializable class, an instance serializes only if
 * image and jumpable are serializable too.
 */
package com.calmevel.morespace.network.response.model;

import com.calmevel.morespace.network.response.AvatarResponse;

import java.io.Serializable;

public class Banner implements Serializable {
    public String id;
    public String title;
    public String subtitle;
    public AvatarResponse image;
    public String start_ts;
    public String end_ts;
    public String created_ts;
    public String updated_ts;
    public Jumpable jumpable;

    public String banner_type;
    public boolean ad;
}
