/*
 * Holds the fields of one Space, plus clone(), which converts them into a model Space.
 */
package com.calmevel.morespace.network.response;

import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.network.response.model.User;

public class SpaceResponse extends BaseResponse {
    public String id;
    public String name;
    public AvatarResponse icon;
    public String description;
    public String identifier;
    public String created_ts;
    public User webmaster;


    /**
     * Copies all seven fields into a new Space and overrides Object.clone with a covariant return;
     * icon and webmaster are shared references, not copies.
     */
    public Space clone() {
        Space space = new Space();
        space.id = this.id;
        space.name = this.name;
        space.icon = this.icon;
        space.description = description;
        space.identifier = identifier;
        space.created_ts = created_ts;
        space.webmaster = webmaster;
        return space;
    }
}
