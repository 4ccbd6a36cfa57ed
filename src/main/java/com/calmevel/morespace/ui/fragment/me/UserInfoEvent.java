/*
 * Event that carries a session response. MeFragment reacts to it by reloading user info and
 * invitation status, without reading the carried session.
 */
package com.calmevel.morespace.ui.fragment.me;

import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.util.event.Event;

public class UserInfoEvent implements Event {

    public SessionResponse session;

    public UserInfoEvent(SessionResponse sessionResponse){
        this.session = sessionResponse;

    }
}
