package com.calmevel.morespace.database;

import java.io.Serializable;
import java.util.List;

public class Draft implements Serializable {

    public String title;

    public String content;

    public String draftId;

    public String spaceId;

    public String channelId;

    /**
     * Seconds since the epoch, stored as text, taken when the Draft is constructed.
     */
    public String createTime = String.valueOf(((float) System.currentTimeMillis()) / 1000.0f);

    public List<DraftAttachment> attachments;

}
