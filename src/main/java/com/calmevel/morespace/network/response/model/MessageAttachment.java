/*
 * Attachment key and metadata; the transient isResend, path and type fields are left out of
 * serialization.
 */
package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

public class MessageAttachment implements Serializable {
    public transient boolean isResend = false;
    public transient String path;
    public transient String type;
    public String key;

    public MetaData metadata;
}
