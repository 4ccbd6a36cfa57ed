/*
 * Holds a list of Space objects with a Meta; both fields have no default and start null.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Meta;
import com.calmevel.morespace.network.response.model.Space;

import java.util.List;

public class HubMySpaceResponse extends BaseResponse {
    public List<Space> spaces;

    public Meta meta;
}
