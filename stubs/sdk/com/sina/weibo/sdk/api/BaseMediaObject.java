// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): base of the objects a Weibo post can carry.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * A shared object: a unique identify, title, description, the link it opens (actionUrl) and a
 * thumbnail.
 */
public abstract class BaseMediaObject {

    public String actionUrl;
    public String identify;
    public String title;
    public String description;
    public byte[] thumbData;

    /**
     * Stores the bitmap as JPEG bytes (quality 85) in thumbData.
     */
    public final void setThumbImage(Bitmap bitmap) {
        if (bitmap == null)
            return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }
}
