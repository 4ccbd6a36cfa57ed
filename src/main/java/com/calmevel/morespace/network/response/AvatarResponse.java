/*
 * Response carrying one url string; Serializable, so objects holding it, such as SessionResponse,
 * can be serialized.
 */
package com.calmevel.morespace.network.response;

import java.io.Serializable;

public class AvatarResponse extends BaseResponse implements Serializable {
    public String url;
}
