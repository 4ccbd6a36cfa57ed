/*
 * Holds a list of moderator Users with a Meta; neither field is initialised, so both start null.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Meta;
import com.calmevel.morespace.network.response.model.User;

import java.util.List;

public class BoardModeratorsResponse extends BaseResponse {
    public List<User> moderators;

    public Meta meta;
}
