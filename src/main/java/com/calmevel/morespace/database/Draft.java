/*
 * Holds one unsent post, which DraftDatabase stores whole as JSON; createTime is set at
 * construction to Unix seconds as a string.
 */
package com.calmevel.morespace.database;

import java.io.Serializable;
import java.util.List;

public class Draft implements Serializable {

    public String title;

    public String content;

    public String draftId;

    public String spaceId;

    public String channelId;

    public String createTime = String.valueOf(System.currentTimeMillis() / 1000L);

    public List<DraftAttachment> attachments;

}
