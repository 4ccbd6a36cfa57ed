package com.calmevel.morespace.views.edit;

/**
 * One block of the rich topic editor: type 0 is a text paragraph (text), type 1 an image (url,
 * either a web url or a local file path, shown at width x height px), type 2 an embedded page
 * (url).
 */
public class EditorItem {

    public int type;

    public String text;

    public String url;

    public int width;

    public int height;

    public EditorItem(int type) {
        this.type = type;
    }
}
