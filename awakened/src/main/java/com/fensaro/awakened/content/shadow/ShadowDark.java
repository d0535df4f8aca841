package com.fensaro.awakened.content.shadow;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Darkness readings for the Shadow power, which grows stronger the darker it is.
 *
 * <p>Two readings of the same dial:
 * <ul>
 *   <li>{@link #darkness} = 1 − light/15, clamped to 0..1</li>
 *   <li>{@link #lightAt} = raw light at an entity</li>
 * </ul>
 */
public final class ShadowDark {
    private ShadowDark() {}

    /** Light threshold used for ejecting from meld. */
    public static final int MELD_EJECT_LIGHT = 8;

    /** 0 = flooded with light, 1 = full dark — at the player. */
    public static float darkness(ServerPlayer player) {
        // Light 12 gives 0.2 and light 0 gives 1. The clamp holds the result in 0..1.
        return Mth.clamp(1f - lightAt(player) / 15f, 0f, 1f);
    }

    /** 0 = flooded with light, 1 = full dark — at a block position. */
    public static float darkness(Level level, BlockPos pos) {
        int light = level.getMaxLocalRawBrightness(pos);
        return Mth.clamp(1f - light / 15f, 0f, 1f);
    }
    /**
     * BlockPos.containing floors each coordinate, so the block containing the point is sampled.
     */
    public static float darkness(Level level, Vec3 pos) { return darkness(level, BlockPos.containing(pos)); }

    /** Raw light at the entity: the brighter of its feet block and its eye position. */
    public static int lightAt(Entity body) {
        Level level = body.level();
        // Taking the brighter reading means a light source at eye level counts even when the feet
        // are in shadow.
        return Math.max(level.getMaxLocalRawBrightness(body.blockPosition()),
                level.getMaxLocalRawBrightness(BlockPos.containing(body.getEyePosition())));
    }

    /** Lerp between {@code dim} (full light) and {@code dark} (full dark) by the darkness at the player. */
    public static float scale(ServerPlayer player, float dim, float dark) {
        // For example, dim 2, dark 6 and darkness 0.25 give 3.
        return Mth.lerp(darkness(player), dim, dark);
    }
    /** Same as {@link #scale}, but by the darkness at a world position. */
    public static float scaleAt(Level level, Vec3 pos, float dim, float dark) {
        return Mth.lerp(darkness(level, pos), dim, dark);
    }
}
