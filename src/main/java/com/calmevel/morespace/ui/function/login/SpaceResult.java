/*
 * Event that carries a Space together with an enabled flag; it only holds the two public fields
 * set by its constructor.
 */
package com.calmevel.morespace.ui.function.login;

import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.util.event.Event;

/**
 * @description Space信息返回的Event类
 */

public class SpaceResult implements Event {
    public Space space;
    public boolean enabled;

    public SpaceResult(Space space, boolean enabled) {
        this.space = space;
        this.enabled = enabled;
    }
}
