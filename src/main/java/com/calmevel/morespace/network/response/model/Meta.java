/*
 * Holds a remaining value as a string and a boolean more flag.
 */
package com.calmevel.morespace.network.response.model;

import java.io.Serializable;

public class Meta implements Serializable {
    public String remaining;
    public boolean more;
}
