/*
 * Board data with counts and an image; the five transient boolean flags are skipped by Java
 * serialization and by Gson's defaults, so they reset to false.
 */
package com.calmevel.morespace.network.response.model;

import com.calmevel.morespace.network.response.AvatarResponse;

import java.io.Serializable;

public class Board implements Serializable {
    public String id;
    public String name;
    public String description;
    public int topics_count;
    public String position;
    public int today_topics_count;
    public AvatarResponse image;
    public transient boolean select;
    public transient boolean create;
    public transient boolean read;
    public transient boolean delete;
    public transient boolean update;
}
