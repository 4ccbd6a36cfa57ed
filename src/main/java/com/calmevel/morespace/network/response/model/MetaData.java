/*
 * Media size and duration as strings; w/h and width/height are separate pairs, each filled by its
 * own constructor.
 */
package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

public class MetaData implements Serializable {
    public String w;
    public String h;
    public String duration;
    public String width;
    public String height;

    public MetaData() {
    }

    /**
     * Height comes first: (1080, 720) gives height "1080" and width "720" through String.valueOf.
     */
    public MetaData(int height,int width) {
        this.height = String.valueOf(height);
        this.width = String.valueOf(width);
    }

    public MetaData(String w, String h) {
        this.w = w;
        this.h = h;
    }
}
