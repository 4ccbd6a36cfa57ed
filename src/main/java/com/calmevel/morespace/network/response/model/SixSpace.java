package com.calmevel.morespace.network.response.model;

import java.util.List;

/**
 * Wraps a list of spaces, which is null until assigned.
 */
public class SixSpace {
    public List<Space> spaces;
}
