/*
 * Holds User search results with a Meta; it is Serializable, though the transient fields from
 * BaseResponse are not written.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Meta;
import com.calmevel.morespace.network.response.model.User;

import java.io.Serializable;
import java.util.List;

public class SearchUserResponse extends BaseResponse implements Serializable {
    public List<User> users;
    public Meta meta;
}
