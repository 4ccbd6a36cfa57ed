package com.calmevel.morespace.network.response.model;

import com.calmevel.morespace.network.response.SessionResponse;

import java.io.Serializable;

/**
 * Pairs a Space with a SessionResponse for its user.
 */
public class SpaceUserInfo implements Serializable {
    public Space space;
    public SessionResponse user;

}
