package com.fensaro.awakened.content.graviton;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * A player's Graviton Dense state, kept as a synced {@link AttachmentType} on the player so clients
 * can render it.
 */
public record DenseVisual(boolean active, int charge, int hits, int stored, boolean low) {
    public static final DenseVisual NONE = new DenseVisual(false, 0, 0, 0, false);

    public static final StreamCodec<ByteBuf, DenseVisual> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, DenseVisual::active,
            ByteBufCodecs.VAR_INT, DenseVisual::charge,
            ByteBufCodecs.VAR_INT, DenseVisual::hits,
            ByteBufCodecs.VAR_INT, DenseVisual::stored,
            ByteBufCodecs.BOOL, DenseVisual::low,
            DenseVisual::new);

    // The stream codec is what lets the attachment sync to clients.
    public static final AttachmentType<DenseVisual> TYPE = AttachmentType.<DenseVisual>builder(() -> NONE)
            .sync(STREAM_CODEC).build();

    /** charge is stored as 0..255; hits wraps at 16384. */
    private static final int HIT_WRAP = 16384;

    /**
     * Maps the stored 0..255 back to 0..1, e.g. 255 gives 1.0.
     */
    public float chargeFraction() { return charge / 255f; }

    public DenseVisual withStore(float fraction, float store, boolean lowStamina) {
        // The fraction is clamped to 0..1 before scaling, e.g. 0.5 gives round(127.5) = 128.
        int c = Mth.clamp(Math.round(Mth.clamp(fraction, 0f, 1f) * 255f), 0, 255);
        // The 0.001 is subtracted before rounding up, so float noise just above a whole number
        // doesn't add one: 3.0004 gives 3, 3.2 gives 4. Negative values give 0.
        return new DenseVisual(active, c, hits, (int) Math.max(0, Math.ceil(store - 0.001f)), lowStamina);
    }

    public DenseVisual hit() {
        // The count goes 16383 to 0, so clients must look for a change rather than an increase.
        return new DenseVisual(active, charge, (hits + 1) % HIT_WRAP, stored, low);
    }

    public static DenseVisual of(Player player) {
        return player.getData(TYPE);
    }

    /** Writes only on change so an unchanged tick sends nothing. */
    public static void set(Player player, DenseVisual next) {
        // Records compare by component, so a new but equal value is not written.
        if (!next.equals(player.getData(TYPE))) player.setData(TYPE, next);
    }
}
