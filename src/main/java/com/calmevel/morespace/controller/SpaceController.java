package com.calmevel.morespace.controller;

import com.calmevel.morespace.network.response.model.Space;
import com.calmevel.morespace.util.UserPreferences;

/**
 * Holds the space (community) the user is in. Every change is also stored as the last space in
 * UserPreferences, which the launcher and the login read to reopen it; after a restart of the
 * process the space is read back from there.
 */
public class SpaceController {

    private static volatile SpaceController instance;

    private Space space;

    public static SpaceController getInstance() {
        if (instance == null) {
            synchronized (SpaceController.class) {
                if (instance == null) {
                    instance = new SpaceController();
                }
            }
        }
        return instance;
    }

    /**
     * The current space, or null when none is selected.
     */
    public synchronized Space getSpace() {
        if (space == null) {
            space = UserPreferences.getInstance().getLastSpace();
        }
        return space;
    }

    /**
     * Selects the space and stores it as the last space; null clears both.
     */
    public synchronized void setSpace(Space space) {
        this.space = space;
        if (space == null) {
            UserPreferences.getInstance().clearLastSpace();
        } else {
            UserPreferences.getInstance().saveLastSpace(space);
        }
    }
}
