package com.fensaro.awakened.core;

import com.fensaro.awakened.content.vfx.Vfx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The shared shape of a shockwave — a ring that <em>travels</em> from a centre over a few ticks,
 * kicking up floor dust and, optionally, debris blocks as it passes.
 *
 * <p>Waves run on the server and are ticked at the end of each server tick.
 */
@EventBusSubscriber(modid = "awakened")
public final class Shockwaves {

    /** Upper bound on debris blocks per wave. */
    private static final int MAX_POPS = 30;

    /** Default ring colour, a warm amber. */
    private static final int DEFAULT_RING_COLOR = 0xFFB020;

    /** What a wave shows and plays. */
    public record Style(int ringColor, boolean glowRing, boolean debrisBlocks, boolean boom, boolean rumble,
            boolean shake) {
        /** Ring out, boom, rumble and screen shake; no debris blocks. */
        public static final Style DEFAULT = new Style(DEFAULT_RING_COLOR, true, false, true, true, true);

        public Style withColor(int rgb) {
            return new Style(rgb, glowRing, debrisBlocks, boom, rumble, shake);
        }

        public Style withDebrisBlocks(boolean on) {
            return new Style(ringColor, glowRing, on, boom, rumble, shake);
        }

        public Style silent() {
            return new Style(ringColor, glowRing, debrisBlocks, false, false, shake);
        }

        /** Everything but the explosion sound. */
        public Style noBoom() {
            return new Style(ringColor, glowRing, debrisBlocks, false, rumble, shake);
        }

        public Style noGlowRing() {
            return new Style(ringColor, false, debrisBlocks, boom, rumble, shake);
        }

        /** Everything but the screen shake. */
        public Style noShake() {
            return new Style(ringColor, glowRing, debrisBlocks, boom, rumble, false);
        }
    }

    /** One growing wave. */
    private static final class Wave {
        final ServerLevel level;
        final Vec3 center;
        final double startR;
        final double endR;
        final int travelTicks;
        final Style style;
        int age;
        int popsSpawned;

        Wave(ServerLevel level, Vec3 center, double startR, double endR, int travelTicks, Style style) {
            this.level = level;
            this.center = center;
            this.startR = startR;
            this.endR = endR;
            // Clamped to at least 1 because tick() divides by travelTicks when interpolating the
            // radius.
            this.travelTicks = Math.max(1, travelTicks);
            this.style = style;
        }
    }

    private Shockwaves() {
    }

    /**
     * Travel a shockwave from {@code startRadius} to {@code endRadius} blocks over {@code travelTicks}
     * ticks, in the default style.
     */
    static void start(ServerLevel level, Vec3 center, double startRadius, double endRadius, int travelTicks,
            boolean debrisBlocks) {
        start(level, center, startRadius, endRadius, travelTicks, Style.DEFAULT.withDebrisBlocks(debrisBlocks));
    }

    /** Travel a shockwave in the default style with a chosen ring colour. */
    static void start(ServerLevel level, Vec3 center, double startRadius, double endRadius, int travelTicks,
            boolean debrisBlocks, int color) {
        start(level, center, startRadius, endRadius, travelTicks,
                Style.DEFAULT.withDebrisBlocks(debrisBlocks).withColor(color));
    }

    /** Travel a shockwave in a chosen style. */
    static void start(ServerLevel level, Vec3 center, double startRadius, double endRadius, int travelTicks,
            Style style) {
        Wave wave = new Wave(level, center, startRadius, endRadius, travelTicks, style);
        // ACTIVE is a plain ArrayList, so waves must be started on the same thread that runs the
        // server tick.
        ACTIVE.add(wave);

        if (style.glowRing())
            Vfx.ring(level, center.add(0, 0.15, 0), endRadius, style.ringColor(), wave.travelTicks);
        if (style.boom())
            Fx.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8f, 0.5f);
    }

    // ---- the server tick ----

    private static final List<Wave> ACTIVE = new ArrayList<>();

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Cleared on stop so no wave keeps a level of a stopped server.
        ACTIVE.clear();
    }

    /** Advance every wave, dropping waves that belong to another server. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty())
            return;
        Iterator<Wave> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Wave wave = it.next();
            // Drop waves left over from a previous server.
            if (wave.level.getServer() != event.getServer()) {
                it.remove();
                continue;
            }
            tick(wave);
            // The wave ticks at ages 0 through travelTicks inclusive, so the last tick lands
            // exactly on endR. With travelTicks 4 that is five ticks.
            if (++wave.age > wave.travelTicks)
                it.remove();
        }
    }

    private static void tick(Wave wave) {
        ServerLevel level = wave.level;
        Vec3 c = wave.center;
        // Linear in age. For example, startR 2, endR 10, travelTicks 4 and age 1 give r = 2 + 8 *
        // 1 / 4 = 4.
        double r = wave.startR + (wave.endR - wave.startR) * wave.age / wave.travelTicks;

        // Ring of floor dust along the front.
        if (wave.age % 2 == 0) {
            // The number of points is clamped to between 10 and 16. For example, r = 4 gives 10
            // points, r = 6 gives 15, and any r above 6.4 gives 16.
            int points = (int) Math.max(10, Math.min(16, r * 2.5));
            for (int i = 0; i < points; i++) {
                double a = Math.TAU * i / points;
                double x = c.x + Math.cos(a) * r;
                double z = c.z + Math.sin(a) * r;
                Fx.Floor floor = Fx.floorState(level, x, c.y, z);
                if (floor != null)
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor.state()), x,
                            floor.topY() + 0.1, z, 3, 0.1, 0.3, 0.1, 0.18);
            }
        }

        // Debris thrown up as the front passes.
        if (wave.age % 3 == 0) {
            // MAX_POPS caps debris over the whole wave, with at most 6 attempts per third tick. An
            // attempt that finds no floor does not count against the cap.
            if (wave.style.debrisBlocks() && wave.popsSpawned < MAX_POPS)
                for (int i = 0; i < 6 && wave.popsSpawned < MAX_POPS; i++) {
                    double a = level.random.nextDouble() * Math.PI * 2;
                    double x = c.x + Math.cos(a) * r;
                    double z = c.z + Math.sin(a) * r;
                    Fx.Floor floor = Fx.floorState(level, x, c.y, z);
                    if (floor != null) {
                        // Debris block of the floor's material with a random spin.
                        Vfx.block(level, new Vec3(x, floor.topY() + 0.25, z), floor.state().getBlock(), 0.55, 0.55,
                                0.55, 12, level.random.nextFloat() * 360);
                        wave.popsSpawned++;
                    }
                }

            // Low rumble on opposite sides of the front; it gets quieter as the front nears the edge.
            if (wave.style.rumble()) {
                // The volume is 1.4 at the centre and falls to 0.6 when r reaches endR.
                float vol = 0.6f + 0.8f * (float) (1 - r / wave.endR);
                double a = level.random.nextDouble() * Math.PI * 2;
                for (int i = 0; i < 2; i++) {
                    // The second sound sits at a + π, directly across the ring from the first.
                    Vec3 p = c.add(Math.cos(a + i * Math.PI) * r, 0, Math.sin(a + i * Math.PI) * r);
                    Fx.sound(level, p, SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, vol, 0.5f);
                }
            }

            if (wave.style.shake())
                Fx.shake(level, c, r + 6, 0.12f, 0, 8);
        }
    }
}
