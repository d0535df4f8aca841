package com.fensaro.awakened.client;

/**
 * Client mirror of the local player's default Exosavant flight mode (jet vs hover).
 */
public final class ExoClientState {
    /**
     * False, meaning hover, until setDefaultJet is first called.
     */
    private static boolean defaultJet;

    private ExoClientState() {
    }

    /** True when plain flight is a jet; false = hover. */
    public static boolean defaultJet() {
        return defaultJet;
    }

    public static void setDefaultJet(boolean jet) {
        defaultJet = jet;
    }

}
