/*
 * Keeps one pool of live water cubes per owner object and turns emitter bursts into cubes with a
 * random direction, size, spin and life. Callers feed pools through pool, burst or burstOnce. The
 * drawer that install registers on WaterFramePass then, once per frame for the local player, steps
 * each pool by at most MAX_CATCH_UP ticks, drops pools that are empty or belong to another level,
 * and draws the rest. POOLS and ONCE are static maps shared by the callers and that drawer, so
 * nothing is stepped or drawn until install has run.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.Terrain;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;

/**
 * Shared voxel-water spray: pools of live water cubes keyed by owner, fed by emitter bursts
 * and stepped and drawn in the {@link WaterFramePass}.
 */
public final class WaterCubeSpray {
    private WaterCubeSpray() {
    }

    /** At most this many ticks are stepped per frame; a longer gap is skipped rather than
     *  fast-forwarded. */
    private static final int MAX_CATCH_UP = 4;
    /** {@link #burstOnce} keys are forgotten this many ticks after they fired, so the same key
     *  can fire again later. */
    private static final int ONCE_MEMORY = 200;
    /** How far below a burst the ground probe looks for a surface. */
    private static final int LOOK_DOWN = 16;

    /** How a spray is drawn: colour, opacity and foam opacity. */
    public record Look(int rgb, float alpha, float foamAlpha) {
    }

    /** Parameters for one emitter burst — world units and ticks. */
    public record Burst(int count, float scatter, float speed, float lift, float size,
                        float sizeJitter, int life, float spin, float foamShare) {
        /** Defaults for everything but count, speed and size; lift is 1.6× the speed. */
        public static Burst of(int count, float speed, float size) {
            // Example: of(8, 0.07f, 0.192f) gives scatter 0.3, lift about 0.112, size jitter 0.35,
            // a 22-tick life, 14 degrees of spin per tick and a 35% foam share.
            return new Burst(count, 0.3f, speed, speed * 1.6f, size, 0.35f, 22, 14f, 0.35f);
        }

        /**
         * Each of these returns a copy with one field replaced, so calls chain, as in
         * of(...).lifted(0.1f).lasting(16).
         */
        public Burst scattered(float v) {
            return new Burst(count, v, speed, lift, size, sizeJitter, life, spin, foamShare);
        }

        public Burst lifted(float v) {
            return new Burst(count, scatter, speed, v, size, sizeJitter, life, spin, foamShare);
        }

        public Burst lasting(int v) {
            return new Burst(count, scatter, speed, lift, size, sizeJitter, v, spin, foamShare);
        }

        public Burst spinning(float degPerTick) {
            return new Burst(count, scatter, speed, lift, size, sizeJitter, life, degPerTick, foamShare);
        }

        public Burst foamed(float share) {
            return new Burst(count, scatter, speed, lift, size, sizeJitter, life, spin, share);
        }
    }

    /**
     * Per-owner state: the pool, the level it was made for, the look used to draw it, and the game
     * tick it was last stepped to.
     */
    private static final class Entry {
        final WaterCubePool pool = new WaterCubePool();
        ClientLevel level;
        Look look;
        long tick;
    }

    /**
     * Keys are compared with equals, so equal string keys built by different callers share one
     * pool.
     */
    private static final Map<Object, Entry> POOLS = new HashMap<>();
    /** {@link #burstOnce} keys → the tick they fired; swept after {@link #ONCE_MEMORY} ticks. */
    private static final Map<Object, Long> ONCE = new HashMap<>();
    private static boolean installed;

    /** Registers the shared draw pass on the game bus. Idempotent. */
    public static void install(IEventBus gameBus) {
        if (installed) return;
        installed = true;
        WaterFramePass.register(gameBus, (level, player, pt, ps, buffers, cam) -> {
            // the pass calls every drawer once per player; step and draw only once, for the local player
            if (player != Minecraft.getInstance().player) return;
            long now = level.getGameTime();
            if (ONCE.isEmpty()) {
                // nothing to sweep
            } else ONCE.values().removeIf(t -> now - t > ONCE_MEMORY || now < t);
            Iterator<Entry> it = POOLS.values().iterator();
            while (it.hasNext()) {
                Entry e = it.next();
                // A pool left from another level is discarded rather than stepped.
                if (e.level != level) { it.remove(); continue; }
                // Example: last stepped at 100, now 107, so 7 is clamped to 4 steps; a backward
                // clock clamps to 0. Setting tick to now throws the skipped ticks away.
                int steps = (int) Mth.clamp(now - e.tick, 0L, MAX_CATCH_UP);
                e.tick = now;
                for (int i = 0; i < steps; i++) e.pool.tick();
                // An empty pool leaves the map after stepping; the next pool call for that owner
                // makes a fresh entry.
                if (e.pool.isEmpty()) { it.remove(); continue; }
                // The look is read each frame, so the last pool call for an owner decides the
                // colour of every cube in it.
                WaterMesh.Paint water = WaterMesh.Paint.of(e.look.rgb(), e.look.alpha(), 0xF000F0);
                e.pool.draw(ps, buffers, cam, pt, water, water.foam(e.look.foamAlpha()));
            }
        });
    }

    /** The pool fed by {@code owner}, refreshed with the caller's look; a new one when the
     *  level changed. */
    public static WaterCubePool pool(ClientLevel level, Object owner, Look look) {
        Entry e = POOLS.get(owner);
        // A fresh entry starts at the current game time, so its first frame has no backlog of
        // ticks to step.
        if (e == null || e.level != level) {
            e = new Entry();
            e.level = level;
            e.tick = level.getGameTime();
            POOLS.put(owner, e);
        }
        // The look is replaced on every call, even for an existing pool.
        e.look = look;
        return e.pool;
    }

    /** Throws a burst of cubes from {@code at}, carried by {@code drift}: each cube starts within
     *  {@code scatter} of it and flies outward in a random horizontal direction, lifted upward. */
    public static void burst(ClientLevel level, Object owner, Vec3 at, Vec3 drift, Burst b, Look look) {
        WaterCubePool pool = pool(level, owner, look);
        RandomSource rnd = level.getRandom();
        // Ground is probed once, under the burst centre, and every cube of the burst shares that
        // height.
        double ground = Terrain.floorNear(level, at.x, at.z, at.y, 1, LOOK_DOWN, true);
        for (int i = 0; i < b.count(); i++) {
            float a = rnd.nextFloat() * Mth.TWO_PI;
            // The cube's offset and its outward velocity share angle a, so cubes fly away from the
            // centre; out scales horizontal speed between 40% and 100%.
            float out = 0.4f + 0.6f * rnd.nextFloat();
            float s = b.scatter() * rnd.nextFloat();
            Vec3 pos = at.add(Mth.cos(a) * s, 0, Mth.sin(a) * s);
            Vec3 vel = drift.add(
                    Mth.cos(a) * b.speed() * out,
                    b.lift() * (0.5f + 0.5f * rnd.nextFloat()),
                    Mth.sin(a) * b.speed() * out);
            // Size varies by ±sizeJitter: 0.192 with 0.35 gives 0.125 to 0.259.
            float size = b.size() * (1f + b.sizeJitter() * (2f * rnd.nextFloat() - 1f));
            float yaw = rnd.nextFloat() * 360f;
            float spin = b.spin() * (2f * rnd.nextFloat() - 1f);
            // Life varies from 75% to 125%, rounded and at least 4 ticks: 16 gives 12 to 20.
            int life = Math.max(4, Math.round(b.life() * (0.75f + 0.5f * rnd.nextFloat())));
            pool.add(level, pos, vel, yaw, 0f, spin, size, life, rnd.nextFloat() < b.foamShare(), ground);
        }
    }

    /** A {@link #burst} fired once per {@code key}: returns true if it fired, false if the key
     *  already fired within the last {@link #ONCE_MEMORY} ticks. */
    public static boolean burstOnce(ClientLevel level, Object key, Vec3 at, Vec3 drift, Burst b, Look look) {
        // The key is stamped before the burst and also serves as the pool owner, so repeat calls
        // within the window add no cubes and return false.
        if (ONCE.putIfAbsent(key, level.getGameTime()) != null) return false;
        burst(level, key, at, drift, b, look);
        return true;
    }

    /** Drops the pool of {@code owner}. */
    public static void clear(Object owner) {
        // A burstOnce stamp under the same key is kept until the sweep drops it.
        POOLS.remove(owner);
    }
}
