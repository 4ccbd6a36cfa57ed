/*
 * Carries a list position whose row PrivateLetterFragment redraws.
 */
package com.calmevel.morespace.ui.function.im;

import com.calmevel.morespace.util.event.Event;

public class ItemChangedEvent implements Event {
    /**
     * Package-private and read directly by the fragment's listener.
     */
    int position;

    public ItemChangedEvent(int position) {
        this.position = position;
    }
}
