package com.fensaro.awakened.content.nuclear;

import com.fensaro.awakened.content.AwakenedParticles;
import com.fensaro.awakened.content.particle.NukeFxOptions;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The nuclear school's particle, sound and screen-shake effects. {@link #one} / {@link #scatter}
 * are thin {@code sendParticles} wrappers.
 */
public final class NuclearFx {

    private NuclearFx() {}

    /** The blast size classes the nuclear abilities use. */
    public enum Kind { COMBAT, CLUSTER, DUST, DASH, MUSHROOM }

    /** A single particle of the given type at p. */
    public static void one(ServerLevel level, Supplier<ParticleType<NukeFxOptions>> type,
                            Vec3 p, double scale) {
        // With a count of 0, sendParticles spawns exactly one particle and treats the offsets as
        // motion. All zeros keep it still at p.
        level.sendParticles(new NukeFxOptions(type.get(), (float) scale), p.x, p.y, p.z, 0, 0, 0, 0, 0);
    }

    /** count particles of a type, randomly offset by up to spread on each axis. */
    public static void scatter(ServerLevel level, Supplier<ParticleType<NukeFxOptions>> type,
                                Vec3 p, double scale, int count, double spread) {
        // A count of 0 would put sendParticles into single-particle mode and still spawn one.
        // Returning early makes zero or negative counts spawn nothing.
        if (count <= 0) return;
        level.sendParticles(new NukeFxOptions(type.get(), (float) scale),
                p.x, p.y, p.z, count, spread, spread, spread, 0);
    }

    /** The glow of a charge coming together; grows with the charge fraction. */
    public static void gather(ServerLevel level, Vec3 center, double charge) {
        gather(level, center, charge, 1.0);
    }

    /** {@link #gather} at a scaled size. */
    public static void gather(ServerLevel level, Vec3 center, double charge, double scale) {
        // The burst grows from 0.12 at no charge to 0.42 at full, times scale. Sparks appear only
        // above 60% charge.
        one(level, AwakenedParticles.BURST, center, scale * (0.12 + charge * 0.3));
        if (charge > 0.6) one(level, AwakenedParticles.SPARK, center, scale * 0.16);
    }

    /** The howitzer's shot: a beam from muzzle to impact plus a flash at the barrel. */
    public static void beam(ServerLevel level, Vec3 from, Vec3 to) {
        Vfx.beam(level, from, to, 0.35, GOLD, 12);
        one(level, AwakenedParticles.BURST, from, 0.7);
    }

    /**
     * Spawns the blast effects for the given kind. A MUSHROOM blast is also registered so that
     * {@link #tickAll} keeps animating its cloud.
     */
    public static void boom(ServerLevel level, Vec3 center, double radius, Kind kind) {
        switch (kind) {
            case COMBAT -> {
                Vfx.sphere(level, center, radius * 0.8, GOLD, 11);
                one(level, AwakenedParticles.FLARE, center, 1.0 * radius);      // fireball
                one(level, AwakenedParticles.SHOCK, center, 1.0 * radius);      // ground shockwave
                // Particle counts grow with the radius. At radius 3 this gives 10 embers and 8
                // sparks. At radius 6 it gives 15 embers and 11 sparks.
                scatter(level, AwakenedParticles.EMBER, center, 0.55, 6 + (int) (radius * 1.5), radius * 0.6);
                scatter(level, AwakenedParticles.SPARK, center, 0.3, 5 + (int) radius, radius * 0.7);
                scatter(level, AwakenedParticles.SMOKE, center, radius * 0.4, 3, radius * 0.5); // first low billows
                boomLayers(level, center, 1f, 1f);
            }
            case CLUSTER -> {
                Vfx.sphere(level, center, radius * 0.5, GOLD, 9, 0.55f); // the small core
                one(level, AwakenedParticles.BURST, center, radius * 0.5);
                one(level, AwakenedParticles.SHOCK, center, radius * 0.7);
                scatter(level, AwakenedParticles.EMBER, center, 0.3, 3 + (int) radius, radius * 0.5);
                scatter(level, AwakenedParticles.SPARK, center, 0.2, 3, radius * 0.5);
                // a puff of smoke above the blast
                scatter(level, AwakenedParticles.SMOKE, center.add(0, radius * 0.4, 0), radius * 0.16, 1, radius * 0.3);
                Fx.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 0.7f, 1.3f);
            }
            case DUST -> {
                Vfx.dustDome(level, center, radius * 1.15, 12);
                scatter(level, AwakenedParticles.SMOKE, center, radius * 0.6, 10 + (int) (radius * 4), radius * 0.8);
                scatter(level, AwakenedParticles.SMOKE, center, radius * 0.42, 6, radius * 0.4); // dense near-billow mass around ground zero
                scatter(level, AwakenedParticles.SPARK, center, 0.22, 5, radius * 0.7);
                Fx.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 0.6f, 1.5f);
                Fx.sound(level, center, SoundEvents.STONE_BREAK,
                        SoundSource.PLAYERS, 1f, 0.7f);
            }
            case DASH -> {
                one(level, AwakenedParticles.FLARE, center, 0.9 * radius);
                scatter(level, AwakenedParticles.SPARK, center, 0.28, 5, radius * 0.7);
                scatter(level, AwakenedParticles.SMOKE, center, radius * 0.35, 2, radius * 0.4);
                Fx.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 0.6f, 1.6f);
            }
            case MUSHROOM -> {
                // The mushroom cloud lives for 110 ticks; tickAll animates it after the onset.
                Vfx.mushroom(level, center, radius, 110);
                Blast b = new Blast();
                b.level = level;
                b.center = center;
                b.radius = radius;
                // The birth time is this level's game time, and tickAll measures age against the
                // same clock. The server tick count is used only to guard against repeat calls.
                b.born = level.getGameTime();
                b.life = 110;
                MUSHROOMS.add(b);
                // The onset happens here at age 0. tickAll skips age 0, so the first tick's
                // effects aren't doubled.
                mushroomOnset(b);
            }
        }
    }

    /** Shakes the screens of players within range of the center. */
    public static void screenShake(ServerLevel level, Vec3 center, double range, int durationTicks) {
        Fx.screenShake(level, center, range, durationTicks, 0xFFB020, false);
    }

    // Live mushroom blasts, aged by tickAll.
    private static final List<Blast> MUSHROOMS = new ArrayList<>();

    private static final class Blast {
        private ServerLevel level;
        private Vec3 center;
        private double radius;
        private long born;
        private int life;
    }

    private static int lastTick = -1;

    /** Builds and ages every live mushrooming blast — driven once a tick. */
    public static void tickAll(MinecraftServer server) {
        int now = server.getTickCount();
        // Extra calls within the same server tick return early. Without this, each blast would
        // spawn its particles twice and age faster on screen.
        if (now == lastTick) return;
        lastTick = now;
        Iterator<Blast> it = MUSHROOMS.iterator();
        while (it.hasNext()) {
            Blast b = it.next();
            long age = b.level.getGameTime() - b.born;
            // Ages 1 through life are animated, and a blast is dropped the tick after. With life
            // 110 that is 110 animated ticks.
            // A blast whose level belongs to an earlier server (a closed world) is dropped as well.
            if (age > b.life || b.level.getServer() != server) {
                it.remove();
                continue;
            }
            if (age > 0) mushroomTick(b, age);
        }
    }

    /** The instant of detonation: shockwave, fireball, smoke, embers and sound at once. */
    private static void mushroomOnset(Blast b) {
        ServerLevel l = b.level;
        Vec3 g = b.center;
        double R = b.radius;
        // expanding shockwave — a ground disc
        one(l, AwakenedParticles.SHOCK, g.add(0, 0.2, 0), R * 1.8);
        // the fireball
        one(l, AwakenedParticles.FLARE, g.add(0, 1.0, 0), R * 0.9);
        scatter(l, AwakenedParticles.SMOKE, g.add(0, 0.4, 0), R * 0.6, 16, R * 0.8);
        scatter(l, AwakenedParticles.SMOKE, g.add(0, 0.4, 0), R * 0.45, 8, R * 0.4);
        scatter(l, AwakenedParticles.EMBER, g, 0.6, 12, R * 0.6);
        boomLayers(l, g, 1.5f, 0.4f);
        // the deep, loud report
        Fx.sound(l, g, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 7f, 0.4f);
        Fx.sound(l, g, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 6f, 0.6f);
    }

    /** Each tick of rise: the stem climbs, the cap billows. */
    private static void mushroomTick(Blast b, long age) {
        ServerLevel l = b.level;
        Vec3 g = b.center;
        double R = b.radius;
        float f = (float) age / b.life;  // 0 at detonation, 1 at the end of the blast's life
        // the stem: rising smoke, capped at 2.4 radii high
        double stemH = Math.min(R * 2.4, R * 0.4 + f * R * 3.2);
        Vec3 top = g.add(0, stemH, 0);
        one(l, AwakenedParticles.SMOKE, top, R * 0.55);
        scatter(l, AwakenedParticles.SMOKE, top, R * 0.4, 2, R * 0.3);
        scatter(l, AwakenedParticles.SMOKE, g.add(0, stemH * 0.5, 0), R * 0.45, 2, R * 0.3);
        // Embers come every 4th tick, the cap every 2nd, and the cap flare every 8th. All of these
        // thin out the particle traffic.
        if (age % 4 == 0) scatter(l, AwakenedParticles.EMBER, top, 0.5, 2, R * 0.2);
        // the cap: a billowing smoke dome widening as it climbs, with a hot
        // glow inside.
        if (f >= 0.3f && age % 2 == 0) {
            // capF ramps from 0 at f = 0.3 to 1 at f = 0.8, so capR grows from 0.6 to 1.9 radii.
            // At radius 6 that is 3.6 to 11.4.
            double capF = Math.min(1, (f - 0.3) / 0.5), capR = R * (0.6 + capF * 1.3);
            Vec3 capC = g.add(0, stemH, 0);
            scatter(l, AwakenedParticles.SMOKE, capC, R * 0.7, 6, capR * 0.6);
            one(l, AwakenedParticles.SHOCK, capC, capR);  // rolling shockwave = the mushroom's bulge outline
            if (age % 8 == 0) one(l, AwakenedParticles.FLARE, capC, R * 0.7);
        }
        // a low rumble every 40 ticks as the cloud climbs
        if (age % 40 == 0) {
            Fx.sound(l, g, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 0.7f, 0.4f);
        }
    }

    /** Layered blast sound: explosion, a lower bass explosion, and thunder. */
    private static void boomLayers(ServerLevel l, Vec3 c, float volume, float bassPitch) {
        Fx.sound(l, c, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, volume, 0.9f);
        // The bass pitch is 0.5 × bassPitch. That is 0.5 for a combat blast and 0.2 for a mushroom
        // onset.
        Fx.sound(l, c, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, volume, 0.5f * bassPitch);
        Fx.sound(l, c, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.PLAYERS, 0.6f * volume, 1.4f);
    }

    private static final int GOLD = 0xFFC53A;
}
