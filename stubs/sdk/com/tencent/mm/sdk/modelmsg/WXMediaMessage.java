// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): the message a share request carries.
package com.tencent.mm.sdk.modelmsg;

/**
 * A shared message: title, description, thumbnail bytes and the media object (for example a
 * WXWebpageObject).
 */
public final class WXMediaMessage {

    /**
     * The payload of a message.
     */
    public interface IMediaObject {
        int TYPE_URL = 5;

        int type();

        boolean checkArgs();
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    boolean checkArgs() {
        return mediaObject != null && mediaObject.checkArgs();
    }
}
