/*
 * Board reference in a notification: id, name and a deleted flag.
 */
package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

public class NotiBoard implements Serializable {
    public String id;
    public String name;
    public boolean deleted;
}
