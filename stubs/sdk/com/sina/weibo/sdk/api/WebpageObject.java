// Stand-in for the Weibo SDK (com.sina.weibo.sdk, not served): a web page link in a Weibo post.
package com.sina.weibo.sdk.api;

/**
 * A link card; defaultText is the text Weibo shows when it cannot render the card.
 */
public class WebpageObject extends BaseMediaObject {

    public String defaultText;
}
