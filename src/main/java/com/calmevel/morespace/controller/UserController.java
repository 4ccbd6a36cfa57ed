package com.calmevel.morespace.controller;

import com.calmevel.morespace.network.response.SessionResponse;
import com.calmevel.morespace.util.UserPreferences;

/**
 * Stores the user info replies of "/user" as the session. Such replies carry no access token,
 * so all three go through UserPreferences.updateSession, which keeps the stored token.
 */
public class UserController {

    private static volatile UserController instance;

    public static UserController getInstance() {
        if (instance == null) {
            synchronized (UserController.class) {
                if (instance == null) {
                    instance = new UserController();
                }
            }
        }
        return instance;
    }

    public void saveSession(SessionResponse session) {
        UserPreferences.getInstance().updateSession(session);
    }

    public void setSession(SessionResponse session) {
        UserPreferences.getInstance().updateSession(session);
    }

    public void updateSession(SessionResponse session) {
        UserPreferences.getInstance().updateSession(session);
    }
}
