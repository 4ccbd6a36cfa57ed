package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

/**
 * Attachment type, URL and metadata; the transient fileName stays out of serialization.
 */
public class ReplyAttachment implements Serializable {
    public transient String fileName;
    public String type;
    public String url;
    public MetaData meta;

}
