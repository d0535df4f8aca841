package com.fensaro.awakened.core.glow;

import com.fensaro.awakened.core.data.AwakenedAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Server-side helpers for reading and writing a player's {@link GlowState} attachment.
 */
public final class LimbGlow {

    private LimbGlow() {}

    /** The entity's current glow state. */
    public static GlowState of(Entity entity) {
        return entity.getData(AwakenedAttachments.LIMB_GLOW);
    }

    /** Set {@code limb}'s intensity ∈ [0, 1], keeping the current colour. */
    public static void set(ServerPlayer player, Limb limb, float intensity) {
        apply(player, of(player).with(limb, intensity));
    }

    /** Recolour to {@code color}, then set {@code limb}'s intensity ∈ [0, 1]. */
    public static void set(ServerPlayer player, Limb limb, float intensity, int color) {
        // Recolour and intensity go through a single apply, so both changes land in one attachment
        // write.
        apply(player, of(player).withColor(color).with(limb, intensity));
    }

    /** Recolour the glow to {@code color}, leaving every limb's intensity as it is. */
    public static void color(ServerPlayer player, int color) {
        apply(player, of(player).withColor(color));
    }

    /** Fire a POP on {@code limb}; each call advances the flash sequence so a repeat re-fires. */
    public static void flash(ServerPlayer player, Limb limb) {
        // Always writes, because flashed advances the sequence and the new state never equals the
        // current one.
        apply(player, of(player).flashed(limb));
    }

    /** Zero every limb's intensity; a player with no glow is left untouched. */
    public static void clear(ServerPlayer player) {
        GlowState current = of(player);

        // Only the intensities are zeroed; flash and colour are kept. A player with no glowing
        // limb is skipped even if their colour differs.
        if (current.any()) apply(player, current.with(Limb.ALL, 0f));
    }

    /** Writes the attachment only when the state actually changes, so a repeated declaration syncs nothing. */
    private static void apply(ServerPlayer player, GlowState next) {
        // Record equality compares all three fields. Setting a limb to the byte it already has, or
        // to the current colour, writes nothing.
        if (!of(player).equals(next)) player.setData(AwakenedAttachments.LIMB_GLOW, next);
    }
}
