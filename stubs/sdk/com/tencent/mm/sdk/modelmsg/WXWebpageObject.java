// Stand-in for the old WeChat SDK (com.tencent.mm.sdk, not served): a web page link as shared media.
package com.tencent.mm.sdk.modelmsg;

/**
 * A link to a web page, shown by WeChat as a card with the message's title and thumbnail.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;

    public WXWebpageObject() {
    }

    public WXWebpageObject(String url) {
        this.webpageUrl = url;
    }

    @Override
    public int type() {
        return TYPE_URL;
    }

    @Override
    public boolean checkArgs() {
        return webpageUrl != null && webpageUrl.length() > 0 && webpageUrl.length() <= 10240;
    }
}
