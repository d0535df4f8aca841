/*
 * Holds the three client flags for the local player's scaler restraint and seize status. set
 * replaces all three together and reset clears them.
 */
package com.fensaro.awakened.client;

public final class ScalerClientState {

    private ScalerClientState() {}

    private static boolean rayShifted;
    private static boolean seized;
    private static boolean seizing;

    public static void set(boolean rayShiftedNow, boolean seizedNow, boolean seizingNow) {
        rayShifted = rayShiftedNow;
        seized = seizedNow;
        seizing = seizingNow;
    }

    /**
     * The player counts as restrained when either the ray-shifted flag or the seized flag is set.
     */
    public static boolean restrained() {
        return rayShifted || seized;
    }

    public static boolean seizing() {
        return seizing;
    }

    public static void reset() {
        rayShifted = false;
        seized = false;
        seizing = false;
    }
}
