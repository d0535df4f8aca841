/*
 * Memoizes ground heights from Terrain.floorNear so that many water cubes over the same block
 * column share one terrain probe. kept gives each owner a memo tied to one level and one probe
 * window, replacing it once it is KEEP_TICKS old. floor then answers from, or fills, that memo's
 * hash keyed by block column and reference block.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.Terrain;

import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * A memo of ground heights for a voxel-water effect, kept per owner for a few ticks.
 * {@code up} and {@code down} are the ground probe's search window.
 */
final class WaterGround {
    /** A kept memo is reused for this many ticks after it was made, so terrain changes show
     *  up at most this late. */
    private static final int KEEP_TICKS = 10;

    /**
     * Owner → its current memo; pruned whenever any owner's memo is replaced.
     */
    private static final Map<Object, WaterGround> KEPT = new HashMap<>();

    private final Level level;
    private final int up;
    private final int down;
    /**
     * Game tick the memo was made, used for its age.
     */
    private final long born;
    /**
     * Packed column and reference key → ground height.
     */
    private final Long2FloatOpenHashMap cache = new Long2FloatOpenHashMap();

    private WaterGround(Level level, int up, int down, long born) {
        this.level = level;
        this.up = up;
        this.down = down;
        this.born = born;
    }

    /** The memo kept for {@code owner}: reused while its level, window and age still fit,
     *  otherwise replaced by a fresh one. */
    static WaterGround kept(Object owner, Level level, int up, int down) {
        long now = level.getGameTime();
        WaterGround g = KEPT.get(owner);
        // Example: a memo born at tick 100 serves ticks 100 to 109 and is replaced at 110; a
        // backward clock also replaces it.
        if (g == null || g.level != level || g.up != up || g.down != down
                || now - g.born >= KEEP_TICKS || now < g.born) {
            // sweep memos of other levels and old ones, so they don't pin a Level
            KEPT.values().removeIf(v -> v.level != level || now - v.born >= 2L * KEEP_TICKS
                    || now < v.born);
            g = new WaterGround(level, up, down, now);
            KEPT.put(owner, g);
        }
        return g;
    }

    /** The ground height under {@code (x, z)} near {@code refY}, memoed per block column and
     *  reference block. */
    float floor(double x, double z, double refY) {
        // The small nudge puts a refY lying exactly on a block top into the block below: 64.0
        // gives base 63.
        int base = Mth.floor(refY - 0.001);
        // x and z take 26 bits each, the reference block y the low 12 bits
        long key = ((long) (Mth.floor(x) & 0x3FFFFFF) << 38)
                | ((long) (Mth.floor(z) & 0x3FFFFFF) << 12)
                | (base & 0xFFFL);
        // containsKey is checked first because this fastutil map returns 0 for a missing key, and
        // 0 can also be a real cached height.
        if (cache.containsKey(key)) return cache.get(key);
        // The probe uses the exact x and z of the first caller, and its answer then stands for the
        // whole block column.
        float y = (float) Terrain.floorNear(level, x, z, refY, up, down, true);
        cache.put(key, y);
        return y;
    }
}
