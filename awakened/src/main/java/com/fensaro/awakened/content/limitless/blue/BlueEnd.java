/*
 * Lists the three ways a Blue field ends; of maps an int back to a constant, defaulting to FADE.
 */
package com.fensaro.awakened.content.limitless.blue;

/** How a field ends. */
public enum BlueEnd {
    FADE,
    IMPLODE,
    POP;

    /** Out-of-range ordinals fall back to FADE. */
    static BlueEnd of(int ordinal) {
        BlueEnd[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : FADE;
    }
}
