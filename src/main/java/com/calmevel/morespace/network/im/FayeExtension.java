/*
 * Extension payload attached to Faye messages. WebSocketClient fills in the version, access token
 * and space id before it subscribes, and each field maps to its snake_case JSON name.
 */
package com.calmevel.morespace.network.im;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import org.mariotaku.okfaye.Extension;

@JsonObject
public class FayeExtension extends Extension {
    @JsonField(name = "access_token")
    public String accessToken;
    @JsonField(name = "identifier")
    public String identifier;
    @JsonField(name = "space_id")
    public String space_id;
    @JsonField(name="version")
    public String version;
}
