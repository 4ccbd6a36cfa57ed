/*
 * One file attached to a draft, saved inside the draft's JSON.
 */
package com.calmevel.morespace.database;

import java.io.Serializable;

public class DraftAttachment implements Serializable{

    public String name;

    public float progress;

    public String url;

}
