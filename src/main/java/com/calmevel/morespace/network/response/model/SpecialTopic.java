package com.calmevel.morespace.network.response.model;

import com.calmevel.morespace.network.response.AvatarResponse;

/**
 * Holds an id, a name and an image.
 */
public class SpecialTopic {
    public String id;
    public String name;
    public AvatarResponse image;
}
