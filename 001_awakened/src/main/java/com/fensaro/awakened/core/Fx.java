/*
 * Turns a caller's intent into server-side effects, and keeps no state of its own. Particle shapes
 * go out through ServerLevel.sendParticles. Sounds go through SoundMixer on server levels, or
 * through a direct ClientboundSoundPacket when only one player should hear them.
 * AwakenScreenFxPayload and ScreenShakePayload are sent to each player inside a range. Floor
 * probes let impact effects take the material of the ground beneath them, and ground shockwaves
 * are handed to Shockwaves. The composite reads (scanLock, groundImpact, tierCrack, wearVent) are
 * built from burst and sound, and their randomness comes from the level's or the entity's own
 * random source.
 */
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

import org.joml.Vector3f;

/**
 * Shared particle shapes, sound calls and screen-effect packets, so callers
 * describe <em>what</em> happens and these methods own the shape math and
 * packet plumbing.
 */
public final class Fx {

    /**
     * The class is never instantiated; every member is static.
     */
    private Fx() {}

    // ---------------------------------------------------------------------
    // Shared palette atoms.
    // ---------------------------------------------------------------------

    /** Optics red, used by scan and lock warnings. */
    public static final DustParticleOptions OPTIC_RED = dust(0xFF3B30, 1.2f);
    /** Hazard amber, the secondary layer under red on scans. */
    public static final DustParticleOptions HAZARD_AMBER = dust(0xFFB020, 1.0f);

    /**
     * Unpacks a 0xRRGGBB int into the 0..1 float channels that DustParticleOptions expects, and
     * ignores any bits above the low 24. For example, 0x0080FF gives (0.0, 0.502, 1.0).
     */
    public static DustParticleOptions dust(int rgb, float scale) {
        return new DustParticleOptions(new Vector3f(
                ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), scale);
    }

    // ---------------------------------------------------------------------
    // Screen-fx payloads.
    // ---------------------------------------------------------------------

    /**
     * Flash the screen-fx overlay to viewers within {@code range} of a point.
     * {@code distanceFalloff} shortens the duration the farther the viewer stands.
     */
    public static void screenShake(ServerLevel level, Vec3 center, double range, int durationTicks,
                                   int color, boolean distanceFalloff) {
        // Delegates with shakeOnly false, so the screen flash is painted as well as the shake.
        screenShake(level, center, range, durationTicks, color, distanceFalloff, false);
    }

    /** @param shakeOnly true to send recoil without painting a screen flash */
    public static void screenShake(ServerLevel level, Vec3 center, double range, int durationTicks,
                                   int color, boolean distanceFalloff, boolean shakeOnly) {
        // The range is squared once so that each player's distance can be compared without a
        // square root.
        double r2 = range * range;
        // Each player in range gets a separate packet, because with falloff the duration can
        // differ per viewer.
        for (ServerPlayer viewer : level.players()) {
            double d = viewer.distanceToSqr(center);
            // The boundary is inclusive: a player exactly at range still receives the effect.
            if (d > r2) continue;
            int dur = durationTicks;
            if (distanceFalloff) {
                // Duration falls linearly from the full value at the centre to 40% at the edge,
                // with a floor of 3 ticks. For example, with durationTicks 20 and range 10, a
                // viewer 5 away gets round(20 × 0.7) = 14, and one at the edge gets 8.
                dur = Math.max(3, (int) Math.round(durationTicks * (1.0 - 0.6 * Math.sqrt(d) / range)));
            }
            // The payload carries the colour, this viewer's own duration and the shake-only flag.
            PacketDistributor.sendToPlayer(viewer, new AwakenScreenFxPayload(color, dur, shakeOnly));
        }
    }

    /**
     * A warning read: a red optic burst, a thin amber sweep, and an alert tone.
     * Callers add their own body around it.
     */
    public static void scanLock(ServerLevel level, Vec3 eye, net.minecraft.sounds.SoundEvent alert,
                                float volume, float pitch) {
        // The red layer is denser and tighter (14 particles, spread 0.25) than the amber layer
        // laid under it.
        burst(level, OPTIC_RED, eye, 14, 0.25, 0.02);
        burst(level, HAZARD_AMBER, eye, 6, 0.35, 0.01);
        // Routed through sound, so on a server level the alert passes through SoundMixer.
        sound(level, eye, alert, net.minecraft.sounds.SoundSource.HOSTILE, volume, pitch);
    }

    // ---------------------------------------------------------------------
    // Particle shapes.
    // ---------------------------------------------------------------------

    /** Burst of {@code count} particles within a cube of radius {@code spread}. */
    public static void burst(ServerLevel level, ParticleOptions particle, Vec3 pos,
                             int count, double spread, double speed) {
        // With a positive count, sendParticles scatters the particles around pos using the three
        // offsets as per-axis spread, and uses speed as their speed.
        level.sendParticles(particle, pos.x, pos.y, pos.z, count, spread, spread, spread, speed);
    }

    /**
     * Directional debris fan: particles launched at random azimuths across an
     * elevation range, with random speeds between the bounds.
     *
     * @param elevMinDeg lowest elevation from the horizon, degrees
     * @param elevMaxDeg highest elevation from the horizon, degrees
     */
    public static void debrisFan(ServerLevel level, ParticleOptions particle, Vec3 origin,
                                 int count, double elevMinDeg, double elevMaxDeg,
                                 double speedMin, double speedMax) {
        // Each particle needs its own velocity, so each one is sent in a separate sendParticles
        // call.
        for (int i = 0; i < count; i++) {
            double yaw = level.random.nextDouble() * Math.PI * 2;
            // Elevation is drawn uniformly in degrees between the bounds, then converted to
            // radians; equal bounds give a fixed launch angle.
            double elev = Math.toRadians(elevMinDeg
                    + level.random.nextDouble() * (elevMaxDeg - elevMinDeg));
            // The horizontal share is cos(elev), so the full velocity always has length s. For
            // example, elev 30° and s 0.5 give a horizontal speed of 0.433 and dy 0.25.
            double horiz = Math.cos(elev);
            double s = speedMin + level.random.nextDouble() * (speedMax - speedMin);
            double dx = Math.cos(yaw) * horiz * s;
            double dz = Math.sin(yaw) * horiz * s;
            double dy = Math.sin(elev) * s;
            // Count 0 makes the offsets a velocity.
            level.sendParticles(particle, origin.x, origin.y, origin.z, 0, dx, dy, dz, 1.0);
        }
    }

    /** Fibonacci-sphere shell of single particles at {@code radius}. */
    public static void sphereShell(ServerLevel level, ParticleOptions particle, Vec3 center,
                                   double radius, int points) {
        // The golden angle is about 2.4 rad. Rotating each point by it keeps the points from
        // lining up into meridians.
        double golden = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < points; i++) {
            // y steps evenly from just below 1 to just above −1, one value at the centre of each
            // band. For example, points 4 gives y = 0.75, 0.25, −0.25, −0.75.
            double y = 1 - ((i + 0.5) * 2.0 / points);
            // This is the radius of the unit sphere's cross-section at height y. Math.max keeps
            // rounding error from producing the square root of a tiny negative number.
            double ring = Math.sqrt(Math.max(0, 1 - y * y));
            double theta = golden * i;
            double x = Math.cos(theta) * ring, z = Math.sin(theta) * ring;
            // Count 1 with zero offsets and zero speed places each particle exactly on its
            // computed point.
            level.sendParticles(particle, center.x + x * radius, center.y + y * radius,
                    center.z + z * radius, 1, 0, 0, 0, 0);
        }
    }

    /** One ring in the plane of axes {@code u,v} (expected to be orthonormal unit vectors). */
    public static void ring(ServerLevel level, ParticleOptions particle, Vec3 center,
                            Vec3 u, Vec3 v, double radius, int points, double phase) {
        // Points are evenly spaced around the circle. Phase rotates the starting point, so calling
        // again with a changing phase animates a spin.
        double step = Math.PI * 2 / points;
        for (int i = 0; i < points; i++) {
            double a = phase + i * step;
            // cu and sv are the point's coordinates along u and along v. With orthonormal axes
            // every point lies at exactly radius; non-unit or skewed axes stretch the circle into
            // an ellipse.
            double cu = Math.cos(a) * radius, sv = Math.sin(a) * radius;
            level.sendParticles(particle,
                    center.x + u.x * cu + v.x * sv,
                    center.y + u.y * cu + v.y * sv,
                    center.z + u.z * cu + v.z * sv,
                    1, 0, 0, 0, 0);
        }
    }

    /** Filled horizontal disc — dust rings etc. */
    public static void disk(ServerLevel level, ParticleOptions particle, Vec3 center, double radius) {
        // There are about two concentric rings per block of radius, and never fewer than 2. For
        // example, radius 1.3 gives 3 rings, at 0.433, 0.867 and 1.3.
        int rings = Math.max(2, (int) Math.ceil(radius * 2));
        // Counting starts at r = 1, so the centre point itself is never drawn and the outermost
        // ring sits at the full radius.
        for (int r = 1; r <= rings; r++) {
            double rad = radius * r / rings;
            // Point count grows with ring size at about 9 per block of ring radius, with at least
            // 6. For example, a ring of radius 1.3 gets 11 points.
            int pts = Math.max(6, (int) (rad * 9));
            for (int i = 0; i < pts; i++) {
                double a = Math.PI * 2 * i / pts;
                // Every point shares center.y, so the disc is flat and horizontal.
                level.sendParticles(particle, center.x + Math.cos(a) * rad, center.y,
                        center.z + Math.sin(a) * rad, 1, 0, 0, 0, 0);
            }
        }
    }

    /** A vertical sheet: a grid of particles spread across {@code 2 * halfWidth} along the horizontal axis {@code right}. */
    public static void sheet(ServerLevel level, ParticleOptions particle, Vec3 base, Vec3 right,
                             double halfWidth, double height, int cols, int rows) {
        // The loops are inclusive, which draws cols + 1 columns and rows + 1 rows so that both
        // edges appear. For example, cols 4 and rows 2 give 15 particles.
        for (int c = 0; c <= cols; c++) {
            double w = -halfWidth + (2 * halfWidth) * c / cols;
            for (int r = 0; r <= rows; r++) {
                double h = height * r / rows;
                // Only the x and z of right are used and the height goes straight into y, so the
                // sheet always stands vertically.
                Vec3 p = base.add(right.x * w, h, right.z * w);
                level.sendParticles(particle, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Sound — routed through the mixer on server levels.
    // ---------------------------------------------------------------------

    /** Positional sound; server levels go through {@link SoundMixer}. */
    public static void sound(Level level, Vec3 pos, SoundEvent sound, SoundSource source,
                             float volume, float pitch) {
        // Server levels go through SoundMixer. Any other level plays the sound directly, with no
        // excluded player.
        if (level instanceof ServerLevel sl) {
            SoundMixer.play(sl, pos, sound, source, volume, pitch);
        } else {
            level.playSound(null, pos.x, pos.y, pos.z, sound, source, volume, pitch);
        }
    }

    /**
     * Positional sound for everyone except {@code except}. Null means no
     * excluded player, and the sound goes through {@link #sound}.
     */
    public static void soundExcept(Level level, ServerPlayer except, Vec3 pos,
                                   SoundEvent sound, SoundSource source,
                                   float volume, float pitch) {
        // A null exclusion is the ordinary case, so it reuses sound, including the SoundMixer
        // route.
        if (except == null) {
            sound(level, pos, sound, source, volume, pitch);
            return;
        }
        // Passing except as the player argument leaves that player out of the world broadcast.
        // Unlike sound, this path does not go through SoundMixer.
        level.playSound(except, pos.x, pos.y, pos.z, sound, source, volume, pitch);
    }

    /**
     * Play a positional sound to everyone else through the world, and to
     * {@code viewer} through a direct sound packet.
     */
    public static void soundForViewer(ServerLevel level, ServerPlayer viewer, Vec3 pos,
                                      SoundEvent sound, SoundSource source,
                                      float volume, float pitch) {
        // A removed player gets neither the world sound nor the direct packet.
        if (viewer.isRemoved()) return;
        long seed = level.getRandom().nextLong();
        // Viewer is passed as the excluded player, so the world broadcast skips them. They hear
        // the sound once, from the packet sent below.
        level.playSound(viewer, pos.x, pos.y, pos.z, sound, source, volume, pitch);
        // Holder.direct wraps the event for the packet, and the seed drawn above feeds the
        // client's sound variation.
        viewer.connection.send(new ClientboundSoundPacket(
                Holder.direct(sound), source, pos.x, pos.y, pos.z,
                volume, pitch, seed));
    }

    /**
     * Play a positional sound only to one viewer, without making it an ordinary
     * world sound for others.
     */
    public static void soundOnlyFor(ServerPlayer viewer, Vec3 pos,
                                    SoundEvent sound, SoundSource source,
                                    float volume, float pitch) {
        if (viewer.isRemoved()) return;
        // No world sound is made here: only this one connection receives the packet, with a seed
        // taken from the viewer's level random.
        viewer.connection.send(new ClientboundSoundPacket(
                Holder.direct(sound), source, pos.x, pos.y, pos.z,
                volume, pitch, viewer.level().getRandom().nextLong()));
    }

    // ---------------------------------------------------------------------
    // Screen-shake / camera concussion.
    // ---------------------------------------------------------------------

    /** Send a shake to every player within {@code radius} of a point. */
    public static void shake(ServerLevel level, Vec3 pos, double radius,
                             float magnitude, int durationTicks, int fadeTicks) {
        // The payload is built once and shared by every recipient; it carries the origin, radius,
        // magnitude and timing.
        ScreenShakePayload payload = new ScreenShakePayload(pos.x, pos.y, pos.z,
                (float) radius, magnitude, durationTicks, fadeTicks);
        for (ServerPlayer p : level.players()) {
            // This is an inclusive squared-distance check measured from each player's position.
            if (p.position().distanceToSqr(pos) <= radius * radius) {
                PacketDistributor.sendToPlayer(p, payload);
            }
        }
    }

    /** Send a shake to one viewer only. */
    public static void shakeFor(ServerPlayer viewer, Vec3 pos, double radius,
                                float magnitude, int durationTicks, int fadeTicks) {
        // There is no range check here, so the viewer receives the shake wherever they stand.
        PacketDistributor.sendToPlayer(viewer,
                new ScreenShakePayload(pos.x, pos.y, pos.z, (float) radius,
                        magnitude, durationTicks, fadeTicks));
    }

    // ---------------------------------------------------------------------
    // Ground interaction: when an attack hits floor, the floor has to react.
    // ---------------------------------------------------------------------

    /** The block a point is standing on and that block's top face. */
    public record Floor(BlockState state, double topY) {}

    /** Find the solid floor near a point, searching from two blocks above it (null if none). */
    public static Floor floorState(ServerLevel level, double x, double y, double z) {
        // The scan starts two blocks above and covers seven blocks, which reaches from about y + 2
        // down to about y − 4. A point sunk slightly into raised ground, or hovering a few blocks
        // up, still finds its floor.
        return floorUnder(level, x, y + 2, z, 7);
    }

    /**
     * Find the first non-air, fluid-free block under a point, searching
     * downward. Null if nothing solid lies within {@code blocks}.
     */
    public static Floor floorUnder(ServerLevel level, double x, double y, double z, int blocks) {
        // A mutable position is moved in place, so the scan does not allocate a new BlockPos on
        // each step.
        BlockPos.MutableBlockPos pos = BlockPos.containing(x, y, z).mutable();
        for (int i = 0; i < blocks; i++) {
            BlockState state = level.getBlockState(pos);
            // A block with a non-empty fluid state, such as water, lava or a waterlogged block, is
            // skipped, and the search continues below it.
            if (!state.isAir() && state.getFluidState().isEmpty()) {
                // topY is always the block's y + 1, the top of a full cube, whatever the block's
                // real shape. For example, a slab at y 64 gives 65.0.
                return new Floor(state, pos.getY() + 1.0);
            }
            pos.move(0, -1, 0);
        }
        // Returns null when nothing qualifies, and also when blocks is zero or negative.
        return null;
    }

    /**
     * Block-state breaking particles for the struck block, so each impact
     * shows its own material. No-op for air.
     */
    public static void blockSpall(ServerLevel level, Vec3 at, BlockState struck, int count) {
        // There is no breaking particle worth showing for air, so air exits early.
        if (struck.isAir()) return;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, struck),
                at.x, at.y, at.z, count, 0.12, 0.12, 0.12, 0.10);
    }

    /**
     * Ground-impact read: material-coloured scatter from the floor under
     * sampled points plus a small smoke cloud, and — when {@code thud} — an
     * explosion boom and a ground crack sound.
     */
    public static void groundImpact(ServerLevel level, Vec3 center, double radius, boolean thud) {
        // Sample count grows with area and is clamped to 6..36. For example, radius 1 gives 6,
        // radius 3 gives 13, and radius 5 gives 36.
        int samples = (int) Mth.clamp(radius * radius * 1.5, 6, 36);
        for (int i = 0; i < samples; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            // Taking the square root of a uniform value spreads the samples evenly over the disc's
            // area instead of bunching them near the centre.
            double r = radius * Math.sqrt(level.random.nextDouble());
            double x = center.x + Math.cos(a) * r, z = center.z + Math.sin(a) * r;
            // Each sample probes its own floor, so mixed ground shows mixed materials. Samples
            // over a drop or over fluid are skipped.
            Floor floor = floorState(level, x, center.y, z);
            if (floor == null) continue;
            // Particles start 0.1 above the top face, so they spawn above the surface rather than
            // inside the block.
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor.state()),
                    x, floor.topY() + 0.1, z, 4, 0.15, 0.25, 0.15, 0.12);
        }
        // Smoke count is 3 per block of radius, truncated, and the spread grows with radius. For
        // example, radius 2.5 gives 7 puffs with a spread of 1.0.
        burst(level, ParticleTypes.LARGE_SMOKE, center.add(0, 0.3, 0), (int) (radius * 3),
                radius * 0.4, 0.02);
        if (thud) {
            // GENERIC_EXPLODE is a Holder, so it needs value(); ROOTED_DIRT_BREAK is passed as a
            // plain SoundEvent. Both are pitched low.
            sound(level, center, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 0.9f, 0.55f);
            sound(level, center, SoundEvents.ROOTED_DIRT_BREAK,
                    SoundSource.HOSTILE, 1.4f, 0.6f);
        }
    }

    // ---------------------------------------------------------------------
    // Shockwaves.
    // ---------------------------------------------------------------------

    /**
     * Start a ground shockwave expanding from {@code startRadius} to
     * {@code endRadius} over {@code travelTicks}.
     */
    public static void groundShockwave(ServerLevel level, Vec3 center,
                                       double startRadius, double endRadius,
                                       int travelTicks, boolean debrisBlocks) {
        // Fx keeps no shockwave state; Shockwaves.start owns the expansion across ticks.
        Shockwaves.start(level, center, startRadius, endRadius, travelTicks, debrisBlocks);
    }

    /** Shockwave with a given colour. */
    public static void groundShockwave(ServerLevel level, Vec3 center,
                                       double startRadius, double endRadius,
                                       int travelTicks, boolean debrisBlocks, int color) {
        Shockwaves.start(level, center, startRadius, endRadius, travelTicks, debrisBlocks, color);
    }

    /**
     * This overload takes a Shockwaves.Style instead of the debris flag and the colour.
     */
    public static void groundShockwave(ServerLevel level, Vec3 center,
                                       double startRadius, double endRadius,
                                       int travelTicks, Shockwaves.Style style) {
        Shockwaves.start(level, center, startRadius, endRadius, travelTicks, style);
    }

    // ---------------------------------------------------------------------
    // Damage tiers.
    // ---------------------------------------------------------------------

    /**
     * The shared read for a boss crossing a damage tier: a heavy metal hit
     * and a break sound, then crit and spark clouds around the body's middle.
     */
    public static void tierCrack(ServerLevel level, LivingEntity boss) {
        // The particle anchor sits at 60% of the body's bounding-box height. The sounds play at
        // the feet position.
        Vec3 mid = boss.position().add(0, boss.getBbHeight() * 0.6, 0);
        // Low-pitched notes, then broad crit and spark clouds: enough mass to
        // read as structural failure, not gunfire.
        sound(level, boss.position(), SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 1.8f, 0.70f);
        sound(level, boss.position(), SoundEvents.ITEM_BREAK, SoundSource.HOSTILE, 1.6f, 0.80f);
        // Spread scales with the boss's width, so a wider body gets a wider crit cloud and a
        // slightly narrower spark cloud.
        burst(level, ParticleTypes.CRIT, mid, 24, boss.getBbWidth() * 0.7, 0.15);
        burst(level, ParticleTypes.ELECTRIC_SPARK, mid, 16, boss.getBbWidth() * 0.5, 0.10);
    }

    // ---------------------------------------------------------------------
    // Wear: the battering a giant takes, rendered as it degrades.
    // ---------------------------------------------------------------------

    /**
     * Damage report on a worn body: smoke venting at tier ≥ 2, plus sparks,
     * occasional lava drops and a hiss at tier 3. Tick-modulo self-cadenced —
     * callable every server tick; it picks its own moments.
     */
    public static void wearVent(ServerLevel level, LivingEntity boss, int tier) {
        // Tiers below 2 produce nothing.
        if (tier < 2) return;
        // Tier 2: a wisp every 0.7s. Tier 3: every 0.25s, at a random point on
        // the body.
        int interval = tier >= 3 ? 5 : 14;
        // The cadence comes from tickCount, so no timer is stored. A caller that does not run on
        // every tick can miss the matching ticks and skip emissions.
        if (boss.tickCount % interval != 0) return;
        // The vent point is random inside the bounding box: within half the width either side of
        // the position on x and z, and anywhere from the feet to the top on y.
        Vec3 p = boss.position().add((boss.getRandom().nextDouble() - 0.5) * boss.getBbWidth(),
                boss.getRandom().nextDouble() * boss.getBbHeight(),
                (boss.getRandom().nextDouble() - 0.5) * boss.getBbWidth());
        burst(level, ParticleTypes.SMOKE, p, 2, 0.08, 0.01);
        if (tier >= 3) {
            burst(level, ParticleTypes.ELECTRIC_SPARK, p, 3, 0.12, 0.05);
            // This is a 1-in-4 chance on each tier-3 emission. At one emission every 5 ticks, that
            // averages about one lava drop per second.
            if (boss.getRandom().nextInt(4) == 0) {
                burst(level, ParticleTypes.LAVA, p, 1, 0.05, 0.0);
            }
            // 40 is a multiple of the tier-3 interval of 5, so the hiss always falls on an
            // emission tick, once every 40 ticks.
            if (boss.tickCount % 40 == 0) {
                sound(level, boss.position(), SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.HOSTILE, 0.5f, 1.6f);
            }
        }
    }
}
