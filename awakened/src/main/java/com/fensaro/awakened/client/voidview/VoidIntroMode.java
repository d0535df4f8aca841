package com.fensaro.awakened.client.voidview;

/** How the domain intro plays on entering a void (client setting). */
public enum VoidIntroMode {
    /** The full shot: a close frame that creeps in, then pulls out wide. */
    FULL(true),
    /** A fixed close frame pulling out at once, in less time. */
    SHORT(true),
    /** The tone and the overlay only; the camera stays with the player. */
    STILL(false);

    private final boolean movesCamera;

    VoidIntroMode(boolean movesCamera) {
        this.movesCamera = movesCamera;
    }

    public boolean movesCamera() {
        return movesCamera;
    }
}
