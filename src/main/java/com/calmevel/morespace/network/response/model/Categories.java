/*
 * Category with its spaces and colour data; spaces and colors start null until assigned.
 */
package com.calmevel.morespace.network.response.model;

import java.util.List;

public class Categories {
    public String id;
    public String name;
    public String en_name;
    public List<Space> spaces;
    public String begin_color;
    public String end_color;
    public int[] colors;
}
