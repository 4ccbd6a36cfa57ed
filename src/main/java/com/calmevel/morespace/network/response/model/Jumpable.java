/*
 * Target reference with id, type and url, Serializable so a Banner holding it can serialize.
 */
package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

public class Jumpable implements Serializable {

    public String id;
    public String type;
    public String url;
}
