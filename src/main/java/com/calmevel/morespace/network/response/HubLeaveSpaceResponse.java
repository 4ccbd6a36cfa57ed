/*
 * Holds one Space in last_space, which stays null until assigned.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Space;

public class HubLeaveSpaceResponse extends BaseResponse {
    public Space last_space;
}
