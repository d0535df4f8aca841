package com.fensaro.awakened.core.data;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The Brawler power's fist visual, synced so every client can render the arms. {@code phase} is one of
 * the constants below; {@code target} an entity id (-1 = none); {@code x/y/z} a world point;
 * {@code since} a tick count for the phase.
 */
public record BrawlerVisual(int phase, int target, double x, double y, double z, int since) {

    /**
     * Phase ids cross the wire as VAR_INT, so renumbering them changes what clients decode.
     */
    public static final int NONE = 0;
    public static final int EXTEND = 1;
    public static final int HOLD = 2;
    public static final int RETRACT = 3;

    /**
     * Target -1 means no entity; the point and tick count are zeroed.
     */
    public static final BrawlerVisual IDLE = new BrawlerVisual(NONE, -1, 0, 0, 0, 0);

    public boolean active() {
        return phase != NONE;
    }

    /** Whether the phase is EXTEND or HOLD. */
    public boolean attached() {
        // RETRACT is still active() but no longer attached.
        return phase == EXTEND || phase == HOLD;
    }

    /**
     * Field order here is the wire order; server and client must use the same codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BrawlerVisual> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BrawlerVisual::phase,
            ByteBufCodecs.VAR_INT, BrawlerVisual::target,
            ByteBufCodecs.DOUBLE, BrawlerVisual::x,
            ByteBufCodecs.DOUBLE, BrawlerVisual::y,
            ByteBufCodecs.DOUBLE, BrawlerVisual::z,
            ByteBufCodecs.VAR_INT, BrawlerVisual::since,
            BrawlerVisual::new);
}
