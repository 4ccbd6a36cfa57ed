/*
 * Holds a page of Replies with a Meta; neither field is initialised, so both start null.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Meta;
import com.calmevel.morespace.network.response.model.Replies;

import java.util.List;

public class RepliesResponse extends BaseResponse {
    public List<Replies> replies;
    public Meta meta;
}
