package com.fensaro.awakened.client;

/**
 * Detects a double tap of a (possibly held) key or button, driven once per client tick. A second press
 * landing within {@link #WINDOW_TICKS} ticks of the first fires once on that second press.
 */
public final class DoubleTap {

    /** Ticks after a press within which the next press counts as a double tap. */
    public static final int WINDOW_TICKS = 7;

    private boolean held;
    private int window;

    /** Advance one tick for the key's {@code down} state; returns true on a double tap. */
    public boolean update(boolean down) {
        return update(down, false);
    }

    /**
     * As {@link #update(boolean)}; set {@code toggle} for a key whose state flips on press (instead of
     * reading held), so any change counts as a press.
     */
    public boolean update(boolean down, boolean toggle) {
        // In toggle mode any change of state is a press; otherwise only a release-to-down change
        // counts.
        boolean press = toggle ? down != held : down && !held;
        boolean fired = false;
        if (press) {
            if (window > 0) {
                fired = true;
                // The window is cleared after firing, so a third quick press starts a new window
                // instead of firing again.
                window = 0;
            } else {
                window = WINDOW_TICKS;
            }
        }

        held = down;
        // The decrement runs on the same tick the window is set. A press at tick 0 can be doubled
        // by a press on ticks 1 through 6.
        if (window > 0) window--;
        return fired;
    }

    /** Re-arm to a known state without firing (so a key held while resetting can't fire). */
    public void reset(boolean down) {
        // Recording the current state means a key already down isn't seen as a fresh press on the
        // next update.
        held = down;
        window = 0;
    }
}
