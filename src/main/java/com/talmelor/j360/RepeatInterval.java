package com.talmelor.j360;

/**
 * The interval between an initial repeat of a keypress and subsequent repeats
 * of the same keypress, as a multiple: SHORT (1x), MEDIUM (2x), LONG (4x).
 */
public enum RepeatInterval {

    SHORT(1),
    MEDIUM(2),
    LONG(4);
    
    /**
     * Multiplier on the base repeat interval; LONG waits four times SHORT.
     */
    final int interval;
    
    RepeatInterval(int interval) {
        this.interval = interval;
    }
    
}
