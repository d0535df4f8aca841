package com.fensaro.awakened.content.spider;

import javax.annotation.Nullable;

/**
 * Mid-swing air tricks, picked by the movement keys held at the crouch press. Sent by ordinal, so
 * client and server share this order. Each distinct trick landed in a run banks a point;
 * {@link #boost} turns the points into the next swing's speed multiplier.
 */
public enum SpiderTrick {
    /** No direction held. */
    TWIST("web_trick_twist"),
    FRONT_FLIP("web_trick_frontflip"),
    BACK_FLIP("web_trick_backflip"),
    SPIN_LEFT("web_trick_spin_left"),
    SPIN_RIGHT("web_trick_spin_right");

    /** Points beyond this add nothing (the server cashes in at most three). */
    private static final int MAX_POINTS = 3;
    private static final double BOOST_PER_POINT = 0.15;

    private final String animation;

    SpiderTrick(String animation) {
        this.animation = animation;
    }

    /** The animation clip the trick plays. */
    public String animation() {
        return animation;
    }

    /** Forward/back win over the sides; both or neither of a pair cancel out. */
    public static SpiderTrick fromInput(boolean up, boolean down, boolean left, boolean right) {
        if (up != down) return up ? FRONT_FLIP : BACK_FLIP;
        if (left != right) return left ? SPIN_LEFT : SPIN_RIGHT;
        return TWIST;
    }

    @Nullable
    public static SpiderTrick byId(int id) {
        SpiderTrick[] all = values();
        return id >= 0 && id < all.length ? all[id] : null;
    }

    /** Speed multiplier for {@code points} distinct tricks: 1.0 for none, up to 1.45. */
    public static double boost(int points) {
        return 1.0 + BOOST_PER_POINT * Math.max(0, Math.min(MAX_POINTS, points));
    }
}
