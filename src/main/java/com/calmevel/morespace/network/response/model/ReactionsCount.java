/*
 * Same five reaction counters as Reactions, but not Serializable.
 */
package com.calmevel.morespace.network.response.model;

public class ReactionsCount {
    public int thumbsup;
    public int joy;
    public int thumbsdown;
    public int scream;
    public int thinking_face;
}
