package com.fensaro.awakened.content.reaper;

/**
 * The flame aura's shape by soul tier: nothing at tier 0, a chest flame for the first milestones,
 * then a full-body blaze that grows with the tier and, near the top, licks with lightning.
 */
public final class ReaperAuraShape {
    private ReaperAuraShape() {}

    public enum Band { NONE, CHEST, BODY }

    private static final int BODY_FROM = 4;
    private static final int LICKS_FROM = 7;

    public static Band band(int tier) {
        return tier <= 0 ? Band.NONE : tier < BODY_FROM ? Band.CHEST : Band.BODY;
    }

    /** Base radius of the body blaze, widening 0.06 per tier past its first. */
    public static float bodyRadius(int tier) {
        return 0.45f + 0.06f * Math.max(0, tier - BODY_FROM);
    }

    /** Body blaze height: from 0.7 of the body at its first tier to 1.2 at tier 8, scaled by {@code shown}. */
    public static float bodyHeight(int tier, float bbHeight, float shown) {
        float reach = 0.7f + 0.125f * Math.max(0, tier - BODY_FROM);
        return bbHeight * reach * shown;
    }

    public static boolean hasLightningLicks(int tier) {
        return tier >= LICKS_FROM;
    }
}
