// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): the content of a Weibo post.
package com.sina.weibo.sdk.api;

/**
 * A post made of a text part and a media part (for example a WebpageObject).
 */
public final class WeiboMultiMessage {

    public TextObject textObject;
    public BaseMediaObject mediaObject;
}
