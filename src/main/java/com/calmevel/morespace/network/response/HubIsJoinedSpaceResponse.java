/*
 * Holds two independent flags, joined and left, each false unless set.
 */
package com.calmevel.morespace.network.response;

public class HubIsJoinedSpaceResponse extends BaseResponse {
    public boolean joined;
    public boolean left;
}
