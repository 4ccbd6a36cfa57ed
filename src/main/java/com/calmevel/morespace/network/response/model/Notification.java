/*
 * Notification record: id, time string, kind, the notifying user and its content.
 */
package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

public class Notification implements Serializable {
    public String id;
    public String ts;
    public String kind;
    public User notifier;
    public NotificationContent content;
}
