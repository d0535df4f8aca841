package com.fensaro.awakened.content.brawler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Syncable mark state on a victim: the {@link Mark} and {@link Mark.Flavour} ordinals and the game tick
 * the mark expires at. {@link #NONE} (mark id {@code -1}) means not marked.
 */
public record MarkState(int mark, int flavour, long expiryTick) {

    /**
     * Mark id -1 decodes to null, so NONE is never live whatever its expiry.
     */
    public static final MarkState NONE = new MarkState(-1, 0, 0L);

    public static final StreamCodec<RegistryFriendlyByteBuf, MarkState> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MarkState::mark,
            ByteBufCodecs.VAR_INT, MarkState::flavour,
            ByteBufCodecs.VAR_LONG, MarkState::expiryTick,
            MarkState::new);

    /** A live mark. */
    public static MarkState of(Mark mark, Mark.Flavour flavour, long expiryTick) {
        // Both arguments must be non-null; their ordinals are what the codec sends.
        return new MarkState(mark.ordinal(), flavour.ordinal(), expiryTick);
    }

    public Mark markOrNull() {
        return Mark.byId(mark);
    }

    public Mark.Flavour flavourValue() {
        return Mark.Flavour.byId(flavour);
    }

    /** Whether a mark is set and has not expired at {@code gameTime}. */
    public boolean live(long gameTime) {
        // Expiry is exclusive: expiryTick 100 is live at tick 99, not 100.
        return markOrNull() != null && gameTime < expiryTick;
    }
}
