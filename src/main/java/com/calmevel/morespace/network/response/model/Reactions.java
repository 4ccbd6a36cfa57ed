/*
 * Five per-reaction counts as ints, default zero; Replies holds one as reactions_count.
 */
package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

public class Reactions implements Serializable {
    public int thumbsup;
    public int joy;
    public int scream;
    public int thumbsdown;
    public int thinking_face;
}
