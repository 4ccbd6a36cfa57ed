/*
 * Event carrying an index, a float ratio and a list of int arrays; the constructor stores the list
 * reference as given.
 */
package com.calmevel.morespace.integration;

import com.calmevel.morespace.util.event.Event;

import java.util.List;

public class DimensionEvent implements Event {

    public int index;

    public float ratio;

    public List<int[]> rects;

    public DimensionEvent(int index, float ratio, List<int[]> rects) {
        this.index = index;
        this.ratio = ratio;
        this.rects = rects;
    }
}
