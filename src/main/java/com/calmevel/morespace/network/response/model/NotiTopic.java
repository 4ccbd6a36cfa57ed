/*
 * Topic summary with id, title, deleted flag, and attachment URL and type strings.
 */
package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

public class NotiTopic implements Serializable {
    public String id;
    public String title;
    public boolean deleted;
    public String attachment_url;
    public String attachment_type;
}
