package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

/**
 * Serializable wrapper around a single token string.
 */
public class Token implements Serializable {
    public String token;
}
