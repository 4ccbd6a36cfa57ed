/*
 * Spacer settings whose constructors truncate float sizes toward zero, so 12.7f becomes 12; margin
 * stays 0 unless given.
 */
package com.calmevel.morespace.network.response.model;

public class Division {
    public int height;
    public int background;
    public int margin;

    public Division(float height, int background) {
        this.height = (int) height;
        this.background = background;
    }

    public Division(float height, int background, float margin) {
        this.height = (int) height;
        this.background = background;
        this.margin = (int) margin;
    }
}
