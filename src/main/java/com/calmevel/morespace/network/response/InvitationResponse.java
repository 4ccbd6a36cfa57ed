/*
 * Holds a myapp_url string and an enable_invitation_code flag, which is false by default.
 */
package com.calmevel.morespace.network.response;

public class InvitationResponse extends BaseResponse {
    public String myapp_url;
    public boolean enable_invitation_code;
}
