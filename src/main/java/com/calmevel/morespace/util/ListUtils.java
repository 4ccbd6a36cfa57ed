package com.calmevel.morespace.util;

import java.util.List;

/**
 * Role checks against the id lists of a UserRolesResponse.
 */
public class ListUtils {

    /**
     * True when the list holds the id. A null id or list gives false.
     */
    public static boolean contains(String id, List<String> list) {
        if (id == null || list == null) {
            return false;
        }
        return list.contains(id);
    }
}
