package com.fensaro.awakened.content.entity;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Shared enemy-telegraph surface: ground and zone markers drawn with {@link Vfx}, ramping countdown
 * clicks, danger-close pings, charge motes and aim tracers, so abilities don't each re-derive them.
 */
public final class Telegraphs {

    private Telegraphs() {}

    /** How many ticks before detonation the one-shot "danger close" ping fires. */
    public static final int PRE_IMPACT_LEAD = 3;

    /** Lead (ticks) for a moving danger zone's one-shot "danger close" ping. */
    public static final int DANGER_CLOSE_LEAD = 8;

    /** Halo pulse length and respawn cadence for a stationary marker. */
    private static final int HALO_LIFE = 22;
    /**
     * Cadence is shorter than life, so stationary halos overlap by 6 ticks and tracking ones (5
     * against 6) by one.
     */
    private static final int HALO_CADENCE = 16;
    /** Halo pulse length and cadence for a tracking marker: short and tight so old halos fade quickly. */
    private static final int TRACK_LIFE = 6;
    private static final int TRACK_CADENCE = 5;

    // ---- cues ----

    /** Loud hostile cue played where a marker commits. */
    public static void commitCue(ServerLevel level, Vec3 pos, SoundEvent sound, float pitch) {
        Fx.sound(level, pos, sound, SoundSource.HOSTILE, 1.6f, pitch);
    }

    /** The one-shot "danger close" ping, sent only to non-creative, non-spectator players within
     *  {@code radius} of {@code center}. Does nothing when {@link Config#BOSS_DANGER_CLOSE_CUE} is off. */
    public static void dangerClose(ServerLevel level, Vec3 center, double radius) {
        // The flag is read on every call, so toggling it takes effect immediately.
        if (!Config.BOSS_DANGER_CLOSE_CUE.get()) return;
        // Squared distances avoid a square root. Distance is full 3D, measured from the player's
        // feet.
        for (ServerPlayer p : level.getPlayers(p -> !p.isCreative() && !p.isSpectator()
                && p.position().distanceToSqr(center) <= radius * radius)) {
            ping(level, p);
        }
    }

    /** Line variant of {@link #dangerClose}: pings players whose horizontal distance to the segment
     *  a→b is within {@code radius}. */
    public static void dangerCloseLine(ServerLevel level, Vec3 a, Vec3 b, double radius) {
        if (!Config.BOSS_DANGER_CLOSE_CUE.get()) return;
        // Height is ignored here, unlike in the point and cone variants.
        for (ServerPlayer p : level.getPlayers(p -> !p.isCreative() && !p.isSpectator()
                && distToSegmentSq2D(p.position(), a, b) <= radius * radius)) {
            ping(level, p);
        }
    }

    /** Multi-zone variant of {@link #dangerClose}: one ping per player if within {@code radius} of
     *  any of the centers, whatever the count of zones. */
    public static void dangerCloseAny(ServerLevel level, Iterable<Vec3> markers, double radius) {
        if (!Config.BOSS_DANGER_CLOSE_CUE.get()) return;
        for (ServerPlayer p : level.getPlayers(p -> !p.isCreative() && !p.isSpectator())) {
            for (Vec3 m : markers) {
                if (p.position().distanceToSqr(m) <= radius * radius) {
                    ping(level, p);
                    // Stop at the first matching center so overlapping zones still give only one
                    // ping.
                    break;
                }
            }
        }
    }

    /** Squared XZ distance from {@code p} to the XZ-segment a→b. */
    public static double distToSegmentSq2D(Vec3 p, Vec3 a, Vec3 b) {
        double abx = b.x - a.x, abz = b.z - a.z;
        double len2 = abx * abx + abz * abz;
        // A segment shorter than 0.001 is treated as point a. t is clamped to 0..1 so points past
        // an end measure to that end: a=(0,0), b=(10,0), p=(15,3) gives t=1 and 25+9=34.
        double t = len2 < 1.0e-6 ? 0.0
                : Math.max(0.0, Math.min(1.0, ((p.x - a.x) * abx + (p.z - a.z) * abz) / len2));
        double dx = p.x - (a.x + abx * t), dz = p.z - (a.z + abz * t);
        return dx * dx + dz * dz;
    }

    /** Cone variant of {@link #dangerClose}: pings players whose body center is within {@code range}
     *  of {@code eye} and within {@code halfAngleDeg} of {@code aim}. */
    public static void dangerCloseCone(ServerLevel level, Vec3 eye, Vec3 aim, double range, double halfAngleDeg) {
        if (!Config.BOSS_DANGER_CLOSE_CUE.get()) return;
        // A near-zero aim falls back to +Z instead of normalizing a zero vector.
        Vec3 d = aim.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : aim.normalize();
        double cosHalf = Math.cos(Math.toRadians(halfAngleDeg));
        for (ServerPlayer p : level.getPlayers(p -> !p.isCreative() && !p.isSpectator())) {
            Vec3 to = p.position().add(0, p.getBbHeight() * 0.5, 0).subtract(eye);
            double d2 = to.lengthSqr();
            // Players practically on the eye point are skipped so the normalize below has a usable
            // length.
            if (d2 > range * range || d2 < 1.0e-4) continue;
            // Compares cosines: a 30-degree half angle needs a dot product of at least about
            // 0.866.
            if (to.normalize().dot(d) >= cosHalf) ping(level, p);
        }
    }

    /** Plays the bell ping to this player only. */
    private static void ping(ServerLevel level, ServerPlayer p) {
        // Sent on the player's own connection at their own position, so only they hear it, at
        // pitch 2.0.
        p.connection.send(new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_BELL, SoundSource.HOSTILE,
                p.getX(), p.getY(), p.getZ(), 0.9F, 2.0F, level.getRandom().nextLong()));
    }

    // ---- marker beats (drawn each warmup/charge tick) ----

    /** The canonical beat body: a rim at the full radius that stands until detonation, an iris that
     *  shrinks toward zero as the strike lands, sparse dust, and the ramped countdown click. */
    public static void groundMarker(ServerLevel level, Vec3 center, double radius, int color, int ticksLeft, int totalTicks) {
        Vec3 at = center.add(0, 0.1, 0);
        Vfx.ring(level, at, radius, color, 3);                       // the rim — stands until impact
        // The iris shrinks linearly: radius 4 with 10 of 40 ticks left gives 1.0. A total of zero
        // is read as 1.
        double iris = radius * Math.max(0, ticksLeft) / Math.max(1, totalTicks);
        // Irises under 0.3 are skipped, so the inner ring vanishes just before impact.
        if (iris > 0.3) Vfx.ring(level, at, iris, color, 3);         // the shrinking iris
        // Masks the color to its low 24 RGB bits.
        Fx.burst(level, Fx.dust(color & 0xFFFFFF, 1.0f), at, 3, radius * 0.5, 0.01);  // sparse dust
        countdownClick(level, center, ticksLeft, totalTicks);
    }

    /** Zone marker for a stationary zone: slow, long halo pulses plus the shrinking iris and click. */
    public static void zoneMarker(ServerLevel level, Vec3 center, double radius, int color, int ticksLeft, int totalTicks) {
        zoneMarker(level, center, radius, color, ticksLeft, totalTicks, true);
    }

    /** {@link #zoneMarker} with the countdown click gated by {@code click}. */
    public static void zoneMarker(ServerLevel level, Vec3 center, double radius, int color, int ticksLeft,
                                  int totalTicks, boolean click) {
        paintZone(level, center, radius, color, ticksLeft, totalTicks, click,
                HALO_CADENCE, HALO_LIFE, 3);
    }

    /** {@link #zoneMarker} for a tracking zone: identical visuals, but the halo pulses on the
     *  tight, short-lived {@link #TRACK_CADENCE}/{@link #TRACK_LIFE} timing. */
    public static void trackingZoneMarker(ServerLevel level, Vec3 center, double radius, int color,
                                          int ticksLeft, int totalTicks) {
        paintZone(level, center, radius, color, ticksLeft, totalTicks, true, TRACK_CADENCE, TRACK_LIFE, 2);
    }

    /** The zone read: a halo relaunched every {@code haloCadence} ticks, a shrinking iris halo on
     *  even ticks, sparse dust, and optionally the countdown click. */
    private static void paintZone(ServerLevel level, Vec3 center, double radius, int color, int ticksLeft,
                                  int totalTicks, boolean click, int haloCadence, int haloLife, int lifeFloor) {
        Vec3 at = center.add(0, 0.1, 0);
        // Halos launch at elapsed 0, 16, 32 for stationary zones, or at 0, 5, 10 for tracking
        // ones.
        int elapsed = Math.max(0, totalTicks - ticksLeft);
        if (elapsed % haloCadence == 0) {
            // Life is trimmed to end near detonation. A stationary zone with 10 ticks left gets
            // min(22, 12) = 12; with 0 left the floor of 3 applies.
            Vfx.halo(level, at, radius, color, Math.min(haloLife, Math.max(lifeFloor, ticksLeft + lifeFloor - 1)));  // halo fades around detonation
        }
        double iris = radius * Math.max(0, ticksLeft) / Math.max(1, totalTicks);
        // Drawn on even ticks only, each lasting 3 ticks.
        if (iris > 0.3 && ticksLeft % 2 == 0) Vfx.halo(level, at, iris, color, 3);
        Fx.burst(level, Fx.dust(color & 0xFFFFFF, 1.0f), at, 3, radius * 0.5, 0.01);
        if (click) countdownClick(level, center, ticksLeft, totalTicks);
    }

    /** Ramping click: a {@code STONE_BUTTON_CLICK_ON} every 10 ticks whose pitch rises as the
     *  countdown nears zero. */
    public static void countdownClick(ServerLevel level, Vec3 pos, int ticksLeft, int totalTicks) {
        // Clicks only when the ticks left are a positive multiple of 10.
        if (ticksLeft <= 0 || ticksLeft % 10 != 0) return;
        // Pitch is 2 minus the fraction left: with 60 total, 60 gives 1.0, 30 gives 1.5, and 10
        // about 1.83.
        float pitch = 1.0f + (1.0f - ticksLeft / (float) Math.max(1, totalTicks));
        Fx.sound(level, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.HOSTILE, 0.8f, pitch);
    }

    /** Charge gather: a shell of motes that shrinks from {@code gatherRadius} onto {@code focus} as the
     *  windup fills; the count climbs from 2 to 8 with fullness. */
    public static void chargeMotes(ServerLevel level, ParticleOptions mote, Vec3 focus, int tick, int windup, double gatherRadius) {
        // Fullness is capped at 1, and a windup of zero is read as 1.
        float t = Math.min(1.0f, tick / (float) Math.max(1, windup));
        // The shell never shrinks below 0.15; halfway through it holds 2 + 3 = 5 motes.
        double radius = Math.max(0.15, gatherRadius * (1.0 - t));
        Fx.sphereShell(level, mote, focus, radius, 2 + (int) (6 * t));
    }

    // ---- aim tracer ----

    /** Aim tracer: a thin, faint, short-lived {@link VfxEntity.Kind#BEAM} streak from {@code from}
     *  to {@code to}. */
    public static void aimTracer(ServerLevel level, Vec3 from, Vec3 to, int color) {
        // A two-tick life and 0.35 intensity keep the streak brief and faint.
        Vfx.effect(VfxEntity.Kind.BEAM, from)
                .scale(0.08)
                .secondary(to.subtract(from))   // directed → beam lands on `to`
                .color(color)
                .lifetime(2)
                .intensity(0.35f)
                .spawn(level);
    }
}
