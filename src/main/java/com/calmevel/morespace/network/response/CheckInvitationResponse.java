/*
 * Holds a single available flag, which is false unless set.
 */
package com.calmevel.morespace.network.response;

public class CheckInvitationResponse extends BaseResponse {
    public boolean available;
}
