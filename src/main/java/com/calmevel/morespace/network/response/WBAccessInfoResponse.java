/*
 * Holds an account id, screen_name and avatar_large url, all as strings.
 */
package com.calmevel.morespace.network.response;

public class WBAccessInfoResponse extends BaseResponse {
    public String id;
    public String screen_name;
    public String avatar_large;
}
