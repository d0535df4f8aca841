package com.fensaro.awakened.core;

import com.fensaro.awakened.core.net.AwakenScreenFxPayload;
import com.fensaro.awakened.core.net.ScreenShakePayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Shared effects: particles, sounds, screen shakes and impact FX. */
public final class Fx {
    private Fx() {}

    /* ---------------- particles ---------------- */

    /**
     * Build a tinted dust particle from a 0xRRGGBB int.
     * Cache the result in a {@code static final} at the call site to avoid per-cast allocation.
     */
    public static DustParticleOptions dust(int rgb, float scale) {
        return new DustParticleOptions(rgb, scale);
    }

    /** Red dust for the "scan lock" burst. */
    public static final DustParticleOptions OPTIC_RED = dust(0xFF3B30, 1.2f);
    /** Amber hazard dust. */
    public static final DustParticleOptions HAZARD_AMBER = dust(0xFFB020, 1.0f);

    /** Screen flash/shake for every player within {@code range} of {@code center}. */
    public static void screenShake(ServerLevel level, Vec3 center, double range, int durationTicks, int color,
                                   boolean distanceFalloff) {
        screenShake(level, center, range, durationTicks, color, distanceFalloff, false);
    }

    /**
     * Screen flash/shake for every player within {@code range} of {@code center}. With
     * {@code distanceFalloff} the duration shrinks with distance (down to 40% at the edge, at least 3 ticks).
     */
    public static void screenShake(ServerLevel level, Vec3 center, double range, int durationTicks, int color,
                                   boolean distanceFalloff, boolean shakeOnly) {
        // Squared range avoids a square root per player; the real distance is only computed when
        // falloff needs it.
        double rangeSqr = range * range;
        for (ServerPlayer viewer : level.players()) {
            double distSqr = viewer.distanceToSqr(center);
            if (distSqr > rangeSqr) continue;
            int duration = durationTicks;
            if (distanceFalloff) {
                // The duration scales linearly from 100% at the centre to 40% at the edge. For
                // example, 20 ticks at half of a 10-block range gives round(20 × 0.7) = 14, and at
                // the edge it gives 8; short shakes never drop below 3.
                duration = Math.max(3, (int) Math.round(durationTicks * (1.0 - 0.6 * Math.sqrt(distSqr) / range)));
            }
            // Each player in range gets its own packet with the duration scaled for them.
            PacketDistributor.sendToPlayer(viewer, new AwakenScreenFxPayload(color, duration, shakeOnly));
        }
    }

    /**
     * Sensor/lock burst: optic-red dust around the eye, then amber dust, then the caller's alert sound.
     */
    public static void scanLock(ServerLevel level, Vec3 eye,
                                SoundEvent alert, float alertVolume, float alertPitch) {
        burst(level, OPTIC_RED, eye, 14, 0.25, 0.02);
        burst(level, HAZARD_AMBER, eye, 6, 0.35, 0.01);
        sound(level, eye, alert, SoundSource.HOSTILE, alertVolume, alertPitch);
    }

    /** Send a particle burst only to nearby clients. */
    public static void burst(ServerLevel level, ParticleOptions particle, Vec3 pos, int count,
                             double spread, double speed) {
        // The same spread is used on all three axes; count and speed are passed straight to
        // sendParticles.
        level.sendParticles(particle, pos.x, pos.y, pos.z, count, spread, spread, spread, speed);
    }

    /**
     * Debris fan: {@code count} particles flung from {@code origin} at a random yaw, an elevation between
     * {@code elevMinDeg} and {@code elevMaxDeg}, and a speed between {@code speedMin} and {@code speedMax}.
     */
    public static void debrisFan(ServerLevel level, ParticleOptions particle, Vec3 origin, int count,
                                 double elevMinDeg, double elevMaxDeg, double speedMin, double speedMax) {
        for (int i = 0; i < count; i++) {
            double yaw = level.random.nextDouble() * Math.PI * 2.0;
            // The elevation is picked in degrees and converted to radians; if min is above max,
            // the range simply runs the other way.
            double elev = Math.toRadians(elevMinDeg + level.random.nextDouble() * (elevMaxDeg - elevMinDeg));
            // Splitting speed into cos(elev) horizontally and sin(elev) vertically keeps each
            // particle's total speed at `speed`; 90° goes straight up.
            double horiz = Math.cos(elev);
            double speed = speedMin + level.random.nextDouble() * (speedMax - speedMin);
            double vx = Math.cos(yaw) * horiz * speed;
            double vz = Math.sin(yaw) * horiz * speed;
            double vy = Math.sin(elev) * speed;
            // Count 0: the offset arguments are used as the particle's velocity.
            level.sendParticles(particle, origin.x, origin.y, origin.z, 0, vx, vy, vz, 1.0);
        }
    }

    /**
     * Fibonacci-sphere shell: spreads {@code points} motionless particles evenly over a sphere of the given
     * {@code radius} around {@code center}.
     */
    public static void sphereShell(ServerLevel level, ParticleOptions particle, Vec3 center,
                                   double radius, int points) {
        double golden = Math.PI * (3.0 - Math.sqrt(5.0)); // golden-angle spin -> even spiral
        for (int i = 0; i < points; i++) {
            // Offsetting by half a step keeps points off the exact poles. With 4 points, y is
            // 0.75, 0.25, -0.25, -0.75. With 0 points, nothing is drawn.
            double y = 1.0 - (i + 0.5) * 2.0 / points;       // +1 top -> -1 bottom
            // The clamp stops rounding from producing a tiny negative value under the square root.
            double ring = Math.sqrt(Math.max(0.0, 1.0 - y * y)); // ring radius at this height
            double theta = golden * i;
            double x = Math.cos(theta) * ring;
            double z = Math.sin(theta) * ring;
            level.sendParticles(particle,
                    center.x + x * radius, center.y + y * radius, center.z + z * radius,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Circular ring of single particles in an arbitrary plane. {@code u} and {@code v} are orthogonal
     * unit axes spanning the ring plane; the ring sits at {@code center}, walking {@code points} samples
     * around at {@code radius}, starting at angle {@code phase}.
     */
    public static void ring(ServerLevel level, ParticleOptions particle, Vec3 center,
                            Vec3 u, Vec3 v, double radius, int points, double phase) {
        // With 8 points the step is 45°. With 0 points the loop never runs, so the infinite step
        // is never used.
        double step = (Math.PI * 2.0) / points;
        for (int i = 0; i < points; i++) {
            double ang = phase + i * step;
            double cu = Math.cos(ang) * radius;
            double sv = Math.sin(ang) * radius;
            // The result is only a circle when u and v are orthogonal unit vectors; other axes
            // give an ellipse or a skewed loop.
            level.sendParticles(particle,
                    center.x + u.x * cu + v.x * sv,
                    center.y + u.y * cu + v.y * sv,
                    center.z + u.z * cu + v.z * sv,
                    1, 0, 0, 0, 0);
        }
    }

    /** Filled horizontal particle disk at {@code center}, radius R in XZ, drawn as concentric rings
     * (two rings per block of radius, at least two) so it reads solid from a distance. */
    public static void disk(ServerLevel level, ParticleOptions particle, Vec3 center, double radius) {
        // A radius of 3 gives 6 rings. A radius of 0.4 gives ceil(0.8) = 1, which is raised to 2.
        int rings = Math.max(2, (int) Math.ceil(radius * 2.0));
        for (int r = 1; r <= rings; r++) {
            // Rings start at r = 1, so no particle is placed at the exact centre.
            double rad = radius * r / rings;
            // About 9 points per block of ring radius, so a ring of radius 2 gets 18 points; small
            // inner rings keep at least 6.
            int pts = Math.max(6, (int) (rad * 9.0));
            for (int i = 0; i < pts; i++) {
                double a = (Math.PI * 2.0) * i / pts;
                level.sendParticles(particle,
                        center.x + Math.cos(a) * rad, center.y, center.z + Math.sin(a) * rad,
                        1, 0, 0, 0, 0);
            }
        }
    }

    /** Vertical particle curtain standing on {@code base}, spanning ±{@code halfWidth} along the horizontal
     * part of {@code right} and {@code height} tall, sampled on a {@code cols × rows} lattice, one particle
     * per point. */
    public static void sheet(ServerLevel level, ParticleOptions particle, Vec3 base, Vec3 right,
                             double halfWidth, double height, int cols, int rows) {
        // Both loops include their end value, so cols = 4 and rows = 2 draw 5 × 3 = 15 particles.
        // Both counts are used as divisors and must be at least 1.
        for (int c = 0; c <= cols; c++) {
            double w = -halfWidth + (2.0 * halfWidth) * c / cols;
            for (int r = 0; r <= rows; r++) {
                double h = height * r / rows;
                // Only right's x and z are used, so a tilted right vector narrows the sheet.
                // Height always goes straight up.
                Vec3 p = base.add(right.x * w, h, right.z * w);
                level.sendParticles(particle, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
        }
    }

    /* ---------------- sound ---------------- */

    /**
     * Audible to every player nearby. On the server, routes through {@link SoundMixer#play}; other levels
     * fall back to the raw {@link Level#playSound}.
     */
    public static void sound(Level level, Vec3 pos, SoundEvent sound, SoundSource source,
                             float volume, float pitch) {
        if (level instanceof ServerLevel server) {
            SoundMixer.play(server, pos, sound, source, volume, pitch);
        } else {
            level.playSound(null, pos.x, pos.y, pos.z, sound, source, volume, pitch);
        }
    }

    /**
     * Audible to nearby players except {@code except}, so a cue the client already played locally isn't
     * heard twice. With a null {@code except} this is the same as {@link #sound}.
     */
    public static void soundExcept(Level level, ServerPlayer except, Vec3 pos, SoundEvent sound,
                                   SoundSource source, float volume, float pitch) {
        if (except == null) {
            sound(level, pos, sound, source, volume, pitch);
            return;
        }
        // With a player to exclude, this goes straight to Level#playSound and does not pass
        // through SoundMixer.
        level.playSound(except, pos.x, pos.y, pos.z, sound, source, volume, pitch);
    }

    /**
     * Plays the sound for everyone nearby except {@code viewer}, and sends {@code viewer} its own
     * sound packet at {@code pos}. Skipped for a removed viewer.
     */
    public static void soundForViewer(ServerLevel level, ServerPlayer viewer, Vec3 pos,
                                      SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (viewer.isRemoved()) return;
        // This seed is used only for the viewer's own packet; the broadcast below draws its own.
        long seed = level.getRandom().nextLong();
        // The broadcast skips viewer. The packet after it sends the sound to viewer directly, with
        // no server-side range check.
        level.playSound(viewer, pos.x, pos.y, pos.z, sound, source, volume, pitch);
        viewer.connection.send(new ClientboundSoundPacket(Holder.direct(sound),
                source, pos.x, pos.y, pos.z, volume, pitch, seed));
    }

    /**
     * Sends {@code sound} to {@code viewer} only; other players don't hear it and it bypasses the
     * SoundMixer.
     */
    public static void soundOnlyFor(ServerPlayer viewer, Vec3 pos, SoundEvent sound,
                                    SoundSource source, float volume, float pitch) {
        // A removed player's connection may no longer be usable, so nothing is sent.
        if (viewer.isRemoved()) return;
        viewer.connection.send(new ClientboundSoundPacket(Holder.direct(sound),
                source, pos.x, pos.y, pos.z, volume, pitch, viewer.level().getRandom().nextLong()));
    }

    /**
     * Shake the screen for nearby players: builds one payload and sends it only to players within
     * {@code radius} of {@code pos}.
     * @param pos world position of the explosion/impact
     * @param radius in blocks; players outside this don't get the packet
     * @param peakIntensity shake strength
     * @param durationTicks how long the shake lasts
     * @param interpolationTicks fade length
     */
    public static void shake(ServerLevel level, Vec3 pos, double radius, float peakIntensity,
                             int durationTicks, int interpolationTicks) {
        // One payload is built and shared by every recipient.
        ScreenShakePayload payload = new ScreenShakePayload(pos.x, pos.y, pos.z, (float) radius,
                peakIntensity, durationTicks, interpolationTicks);
        for (ServerPlayer p : level.players()) {
            // Players exactly on the edge of radius are included, matching screenShake.
            if (p.position().distanceToSqr(pos) <= radius * radius) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p, payload);
            }
        }
    }

    /** Shake {@code viewer} only, regardless of distance. */
    public static void shakeFor(ServerPlayer viewer, Vec3 pos, double radius, float peakIntensity,
                                int durationTicks, int interpolationTicks) {
        // No range check: viewer gets the packet however far they are from pos.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(viewer,
                new ScreenShakePayload(pos.x, pos.y, pos.z, (float) radius, peakIntensity,
                        durationTicks, interpolationTicks));
    }

    /** A floor read: the floor block and the Y of its top. */
    public record Floor(BlockState state, double topY) {}

    /** The floor under a being whose feet stand at {@code footY}: scans 7 blocks down, starting 2 blocks
     * above the feet. Null if nothing solid is found. */
    public static Floor floorState(ServerLevel level, double x, double footY, double z) {
        // With footY 64.0 this probes block rows 66 down to 60.
        return floorUnder(level, x, footY + 2.0, z, 7);
    }

    /** Scans down {@code probeDrop} blocks from {@code (x, eyeY, z)} for the first non-air block without
     * fluid; its top is taken as the block's Y + 1. Null if none is found. */
    public static Floor floorUnder(ServerLevel level, double x, double eyeY, double z, int probeDrop) {
        // containing() floors the coordinates to the block holding the point.
        BlockPos.MutableBlockPos p = BlockPos.containing(x, eyeY, z).mutable();
        for (int i = 0; i < probeDrop; i++) {
            BlockState st = level.getBlockState(p);
            // Any non-air block counts, including ones with no collision shape; waterlogged blocks
            // and plain fluid are passed over.
            if (!st.isAir() && st.getFluidState().isEmpty()) {
                // The top is always Y + 1, whatever the block's shape; a slab at Y 63 reports
                // 64.0.
                return new Floor(st, p.getY() + 1.0);
            }
            p.move(0, -1, 0);
        }
        return null;
    }

    /** Block chips kicked outward from a struck surface; air shows nothing. */
    public static void blockSpall(ServerLevel level, Vec3 at, BlockState struck, int count) {
        if (struck.isAir()) return;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, struck),
                at.x, at.y, at.z, count, 0.12, 0.12, 0.12, 0.10);
    }

    /** Impact aftermath: chips from the floor blocks at random spots inside {@code radius}, a smoke burst at
     * the point of impact, and an explosion/dirt-break thud when {@code thud}. */
    public static void groundImpact(ServerLevel level, Vec3 center, double radius, boolean thud) {
        // Sample count grows with area. Radius 2 gives 6, radius 4 gives 24, and radius 5 would
        // give 37.5, which is capped at 36.
        int samples = (int) Mth.clamp(radius * radius * 1.5, 6, 36);
        // Particles only; no terrain is broken here.
        for (int i = 0; i < samples; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // The square root spreads samples evenly over the disk's area rather than bunching
            // them at the centre.
            double r = radius * Math.sqrt(level.random.nextDouble());
            double x = center.x + Math.cos(a) * r;
            double z = center.z + Math.sin(a) * r;
            // Every sample probes from center.y, so floors far above or below the impact height
            // are missed.
            Floor ft = floorState(level, x, center.y, z);
            if (ft == null) continue;
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ft.state()),
                    x, ft.topY() + 0.1, z, 4, 0.15, 0.25, 0.15, 0.12);
        }
        // The cast truncates, so any radius below 1/3 gives a count of 0. That switches
        // sendParticles into its velocity mode.
        burst(level, ParticleTypes.LARGE_SMOKE, center.add(0, 0.3, 0), (int) (radius * 3.0), radius * 0.4, 0.02);
        if (thud) {
            // GENERIC_EXPLODE is a holder and needs value(); ROOTED_DIRT_BREAK is already a
            // SoundEvent.
            sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.9f, 0.55f);
            sound(level, center, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.4f, 0.6f);
        }
    }

    /** Ground shockwave spreading from {@code center}; see
     * {@link com.fensaro.awakened.core.Shockwaves}. */
    public static void groundShockwave(ServerLevel level, Vec3 center,
                                       double startRadius, double endRadius, int travelTicks,
                                       boolean debrisBlocks) {
        com.fensaro.awakened.core.Shockwaves.start(level, center, startRadius, endRadius, travelTicks, debrisBlocks);
    }

    /** Ground shockwave with a colour. */
    public static void groundShockwave(ServerLevel level, Vec3 center,
                                       double startRadius, double endRadius, int travelTicks,
                                       boolean debrisBlocks, int color) {
        com.fensaro.awakened.core.Shockwaves.start(level, center, startRadius, endRadius, travelTicks, debrisBlocks, color);
    }

    /** Styled ground shockwave; pick a {@link com.fensaro.awakened.core.Shockwaves.Style}. */
    public static void groundShockwave(ServerLevel level, Vec3 center,
                                       double startRadius, double endRadius, int travelTicks,
                                       com.fensaro.awakened.core.Shockwaves.Style style) {
        com.fensaro.awakened.core.Shockwaves.start(level, center, startRadius, endRadius, travelTicks, style);
    }

    /**
     * Wear vent on a boss from tier 2: smoke puffing from the body every 14 ticks (every 5 at tier 3).
     * Tier 3 adds sparks, an occasional lava pop and a periodic hiss.
     */
    public static void wearVent(ServerLevel level, LivingEntity boss, int tier) {
        if (tier < 2) return;
        int interval = tier >= 3 ? 5 : 14; // tier 3 puffs more often
        if (boss.tickCount % interval != 0) return;
        // The random point lies inside the bounding box: ±width/2 in x and z, and 0 up to the
        // height in y.
        Vec3 p = boss.position().add(
                (boss.getRandom().nextDouble() - 0.5) * boss.getBbWidth(),
                boss.getRandom().nextDouble() * boss.getBbHeight(),
                (boss.getRandom().nextDouble() - 0.5) * boss.getBbWidth());
        burst(level, ParticleTypes.SMOKE, p, 2, 0.08, 0.01);
        if (tier >= 3) {
            burst(level, ParticleTypes.ELECTRIC_SPARK, p, 3, 0.12, 0.05);
            // Each tier-3 puff has a 1-in-4 chance of a lava pop.
            if (boss.getRandom().nextInt(4) == 0) {
                burst(level, ParticleTypes.LAVA, p, 1, 0.05, 0.0);
            }
            // This is only reached on puff ticks. At tier 3 those are multiples of 5, and every
            // multiple of 40 is one, so the hiss plays every 40 ticks.
            if (boss.tickCount % 40 == 0) {
                sound(level, boss.position(), SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.HOSTILE, 0.5f, 1.6f);
            }
        }
    }

    /**
     * One-shot tier transition cue: a crack sound plus crit and spark particles around the body.
     */
    public static void tierCrack(ServerLevel level, LivingEntity boss) {
        // Particles are centred at 60% of the body height; the sounds play at the feet.
        Vec3 mid = boss.position().add(0.0, boss.getBbHeight() * 0.6, 0.0);
        sound(level, boss.position(), SoundEvents.IRON_GOLEM_DAMAGE,
                SoundSource.HOSTILE, 1.8f, 0.7f);
        sound(level, boss.position(), SoundEvents.ITEM_BREAK.value(),
                SoundSource.HOSTILE, 1.6f, 0.8f);
        burst(level, ParticleTypes.CRIT, mid, 24, boss.getBbWidth() * 0.7, 0.15);
        burst(level, ParticleTypes.ELECTRIC_SPARK, mid, 16, boss.getBbWidth() * 0.5, 0.1);
    }
}
