/*
 * Holds a list of Invitation entries in invitation_codes with a Meta; both start null until
 * assigned.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Invitation;
import com.calmevel.morespace.network.response.model.Meta;

import java.util.List;

public class GetMyInvitationResponse extends BaseResponse {
    public List<Invitation> invitation_codes;

    public Meta meta;
}
