package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Ballistics;
import com.fensaro.awakened.core.caster.Caster;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The barrage's engine: a stateless toolkit plus the volley clock the ability steps every tick. Every
 * sixth tick it lobs one shell at the aimed spot, every fourth tick it rings that spot as a warning,
 * and each tick it yields a {@link Step} telling the ability whether to bill, skip or end.
 */
public final class BarrageEngine {

    /** Balance key for this ability. */
    public static final String BALANCE_KEY = BarrageAbility.class.getSimpleName();
    /** Stamina to open a volley. */
    public static final float UPFRONT_COST = 6f;
    /** Stamina drained per tick while the volley runs. */
    public static final float DRAIN_PER_TICK = 0.6f;

    /** Ticks a volley may keep refusing to fire before it ends. */
    private static final int REFUSAL_GRACE = 20;

    /** Lang keys for the failure messages. */
    public static final String FAIL_NO_ROOM = "awakened.pyrokinetic.barrage.no_room";
    private static final String FAIL_NO_GROUND = "awakened.pyrokinetic.barrage.no_ground";
    private static final String FAIL_TOO_CLOSE = "awakened.pyrokinetic.barrage.too_close";
    private static final String FAIL_OUT_OF_REACH = "awakened.pyrokinetic.barrage.out_of_reach";

    /** Blocks: how far the aim ray reaches. */
    private static final double MAX_RANGE = 30;
    /** Blocks, flat: a spot nearer than this is a dead zone and is pushed out to this distance. */
    private static final double MIN_RANGE = 5;

    /** Longest flight time a shell is given, in ticks. */
    private static final int FLIGHT_TICKS = 28;
    /** Shortest flight time a shell may be squeezed to under a low roof, in ticks. */
    private static final int FLIGHT_TICKS_MIN = 9;
    /** Blocks kept between a trajectory's apex and the first solid block overhead. */
    private static final double CEILING_MARGIN = 0.4;
    /** Blocks the headroom probe reaches overhead. */
    private static final double CEILING_PROBE = 8.4;
    /** Blocks/t^2 pulling a shell down. */
    private static final double SHELL_GRAVITY = 0.08;

    /** Blocks/t: the fastest a shell may be launched; a faster solve is out of reach. */
    private static final float MAX_LAUNCH_SPEED = 2.2f;

    /** Blocks of spread around the aimed spot at full range. */
    private static final double DISPERSION = 1.2;
    /** The floor of {@link #DISPERSION}'s range scaling. */
    private static final double DISPERSION_MIN_SCALE = 0.35;

    /** Degrees added to the caster's pitch for the throwing arm. */
    private static final double CLIP_ARM_PITCH = -46;

    /** Fraction of the flight time after which a shell splits even while still rising. */
    private static final double SPLIT_FRACTION = 0.65;
    /** Ticks a shell must have flown before it may split. */
    private static final int SPLIT_MIN_TICK = 5;
    /** Bomblets a split releases. */
    private static final int BOMBLETS = 6;
    /** Blocks/t: upper bound of the sideways kick each bomblet gets. */
    private static final double BOMBLET_KICK = 0.26;
    /** Ticks between a bomblet's wake effects. */
    private static final int BOMBLET_WAKE_INTERVAL = 4;

    /** Base hit damage of a shell and its bomblets. */
    public static final float DAMAGE = 3f;
    /** Base burn a shell applies. */
    private static final int IGNITE_SECONDS = 2;
    /** Burst radius in blocks. */
    private static final double BURST_RADIUS = 1.0;
    /** Tick budget before a shell expires. */
    private static final int MAX_FLIGHT_TICKS = 90;

    /** Ticks between warning rings on the aimed spot. */
    private static final int TELEGRAPH_INTERVAL = 4;
    /** Radius of a warning ring, in blocks. */
    private static final double TELEGRAPH_RADIUS = 3.2;
    /** Lifetime of a warning ring, in ticks. */
    private static final int TELEGRAPH_LIFETIME = 8;

    /** The shell's shot parameters. */
    private static final PyroFireball.Shot SHELL = new PyroFireball.Shot(
            DAMAGE, IGNITE_SECONDS, BURST_RADIUS, 1.0, 1.0f, SHELL_GRAVITY, 0f, MAX_FLIGHT_TICKS);
    /** A bomblet: the shell's parameters with a throttled wake. */
    private static final PyroFireball.Shot BOMBLET = SHELL.withWakeInterval(BOMBLET_WAKE_INTERVAL);
    /** Pitch nudge range (+/-) on the launch sound. */
    private static final float PITCH_JITTER = 0.18f;

    /** What the ability should do after a volley tick. */
    public enum Step {
        /**
         * BILL charges the tick's drain, SKIP keeps running without charging, and END stops.
         */
        BILL,
        SKIP,
        END
    }

    /**
     * Static toolkit; never instantiated.
     */
    private BarrageEngine() {}

    /** Whether a volley can be opened: {@code false} when no admissible flight fits under the roof. */
    public static boolean hasRoom(Caster caster) {
        final ServerLevel level = caster.level();
        final Vec3 origin = launchOrigin(caster, false);
        final Aim aim = aim(caster, level);
        // Without an aim, the check probes a spot MIN_RANGE ahead along the flat look, from the
        // main hand.
        final Vec3 target = aim != null ? aim.point() : origin.add(AimUtil.lookFlat(caster.body()).scale(MIN_RANGE));
        return flightTicks(caster, level, origin, target) != 0;
    }

    /** Opens the volley with a low hiss. */
    public static void open(final Caster caster) {
        PyroFlames.sound(caster, caster.body().position(), SoundEvents.FIRECHARGE_USE, 0.7f, 0.7f,
                FlameTone.of(caster));
    }

    /**
     * Advances the volley one tick: fires a shell every sixth tick and rings the aimed spot every
     * {@link #TELEGRAPH_INTERVAL} ticks.
     *
     * @return {@link Step#BILL} while firing normally, {@link Step#SKIP} while refusing, or
     *         {@link Step#END} when the volley should stop
     */
    public static Step tick(final Caster caster, final Volley volley) {
        // The counter is read before it is incremented, so the first call sees tick 0 and both
        // fires and rings. Shells go out on ticks 0, 6, 12, rings on 0, 4, 8, 12, and the two
        // coincide every 12 ticks.
        final int tick = volley.tick++;
        final boolean firing = tick % 6 == 0;
        final boolean telegraphing = tick % TELEGRAPH_INTERVAL == 0;
        if (firing || telegraphing) {
            final ServerLevel level = caster.level();
            final Aim aim = aim(caster, level);
            if (aim == null) {
                if (firing) {
                    tellOnce(caster, volley, Volley.TOLD_SKY, FAIL_NO_GROUND);
                    volley.refuse();
                }
            } else {
                if (telegraphing) {
                    Vfx.ring(level, aim.point().add(0, 0.05, 0), TELEGRAPH_RADIUS,
                            FlameTone.of(caster).uiColor(), TELEGRAPH_LIFETIME);
                }
                if (firing) {
                    if (aim.deadZone()) {
                        tellOnce(caster, volley, Volley.TOLD_CLOSE, FAIL_TOO_CLOSE);
                    }
                    // Only a missing roof clearance ends the volley at once. Every other failure
                    // inside fire is a refusal that may recover.
                    if (!fire(caster, level, volley, aim)) {
                        return Step.END;
                    }
                }
            }
        }
        // A running refusal is never billed. It ends the volley after REFUSAL_GRACE ticks unless a
        // later firing tick clears it.
        if (volley.refusing()) {
            return volley.refusedTooLong() ? Step.END : Step.SKIP;
        }
        return Step.BILL;
    }

    /** Closes the volley with a faint snuff-out. */
    public static void close(final Caster caster) {
        PyroFlames.sound(caster, caster.body().position(),
                SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.8f, FlameTone.of(caster));
    }

    /**
     * Throws one shell from alternating hands at a scattered point around the aim.
     *
     * @return {@code false} when no admissible flight fits under the roof
     */
    private static boolean fire(final Caster caster, final ServerLevel level, final Volley volley, final Aim aim) {
        final boolean offHand = volley.offHand;
        final boolean rightArm = caster.rightArm(offHand);
        final Vec3 origin = launchOrigin(caster, offHand);
        final Vec3 target = scatter(caster, aim);
        final int ticks = flightTicks(caster, level, origin, target);
        if (ticks == 0) {
            // This is sent directly rather than through tellOnce because the volley ends right
            // after.
            caster.fail(FAIL_NO_ROOM);
            return false;
        }
        final Vec3 velocity = Ballistics.arc(origin, target, ticks, SHELL_GRAVITY);
        final double speed = velocity.length();
        if (speed < 1e-4) { // already on the spot: nothing to lob
            volley.refuse();
            return true;
        }
        // An over-fast solve refuses rather than ends, so a nearer aim can resume firing within
        // the grace.
        if (speed > MAX_LAUNCH_SPEED) {
            tellOnce(caster, volley, Volley.TOLD_REACH, FAIL_OUT_OF_REACH);
            volley.refuse();
            return true;
        }
        volley.fired();
        // The hand alternates only after a real throw, so a refused tick keeps the same hand.
        volley.offHand = !offHand;
        PyroHeatState.gainBarrageShot(caster);
        final FlameTone tone = FlameTone.of(caster);
        final float bonus = PyroHeatState.heatDamageBonus(caster);
        final float damage = caster.scaledDamage(DAMAGE, BALANCE_KEY, bonus);
        final float burn = caster.scaledDamage(IGNITE_SECONDS, BALANCE_KEY, bonus);
        // For example, 28 flight ticks give a split at round(18.2) = 18, and 9 give round(5.85) =
        // 6. kickLift is then 1 for 28 ticks, 0 for 9, and about 0.47 for 18.
        final int splitTick = Math.max(SPLIT_MIN_TICK, (int) Math.round(ticks * SPLIT_FRACTION));
        // 0 for the shortest flight, 1 for the longest: damps the bomblets' vertical kick on short lobs.
        final double kickLift = (ticks - FLIGHT_TICKS_MIN) / (double) (FLIGHT_TICKS - FLIGHT_TICKS_MIN);
        // Velocity is passed as a unit direction plus the solved speed in the shot parameters. The
        // shell splits through the first extra and plants burning ground where it hits.
        PyroFireball.launch(caster, SHELL.withDamage(damage).withVelocity((float) speed),
                origin, velocity.scale(1 / speed), rightArm, tone,
                new PyroFireball.Extras(
                        shell -> split(caster, shell, splitTick, damage, burn, rightArm, tone, kickLift),
                        (pos, normal) -> PyroBurningGround.plant(caster, level, pos, tone, burn)));
        PyroFlames.impactFlare(level, origin, tone);
        PyroFlames.sound(caster, origin, SoundEvents.FIRECHARGE_USE,
                0.55f, 0.62f + jitter(caster), tone);
        return true;
    }

    /**
     * Splits a shell into {@link #BOMBLETS} bomblets once it is falling or has flown past
     * {@code splitTick}, then discards the shell.
     */
    private static void split(final Caster caster, final KineticProjectile shell, final int splitTick,
            final float damage, final float burn, final boolean rightArm, final FlameTone tone,
            final double kickLift) {
        // Too early, or still rising before the split tick: keep flying.
        if (shell.tickCount < SPLIT_MIN_TICK || (shell.getDeltaMovement().y >= 0 && shell.tickCount < splitTick)) {
            // With splitTick 18, a shell splits on the first falling tick from tick 5, or at tick
            // 18 even while still rising.
            return;
        }
        // A shell that has left the caster's level is dropped without bomblets.
        if (!(shell.level() instanceof final ServerLevel level) || level != caster.body().level()) {
            shell.discard();
            return;
        }
        final Vec3 pos = shell.position();
        final Vec3 flight = shell.getDeltaMovement();
        final double speed = flight.length();
        // A near-still shell is treated as heading straight down so the basis below stays defined.
        final Vec3 heading = speed < 1e-4 ? new Vec3(0, -1, 0) : flight.scale(1 / speed);
        // Two axes perpendicular to the heading span the plane the kicks are drawn in.
        final Vec3 pole = Math.abs(heading.y) > 0.98 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // The pole switches to X when the heading is within |y| > 0.98 of vertical, so this cross
        // product never collapses before normalising.
        final Vec3 side = heading.cross(pole).normalize();
        final Vec3 lift = side.cross(heading).normalize();
        final RandomSource rng = level.random;
        final double phase = rng.nextDouble() * Math.PI * 2;

        // One explosion sound per split, from whichever bomblet lands first.
        final boolean[] cue = {true};
        for (int i = 0; i < BOMBLETS; i++) {
            // Bomblets sit 60 degrees apart around a random phase; only their reach is random.
            final double angle = phase + Math.PI * 2 * i / BOMBLETS;
            final double reach = BOMBLET_KICK * Math.sqrt(rng.nextDouble()); // area-uniform scatter
            Vec3 kick = side.scale(Math.cos(angle)).add(lift.scale(Math.sin(angle))).scale(reach);
            // Only the vertical part of the kick is scaled; at kickLift 1 the kick is unchanged.
            if (kickLift < 1) {
                kick = new Vec3(kick.x, kick.y * kickLift, kick.z);
            }
            final Vec3 child = flight.add(kick);
            final double childSpeed = child.length();
            // A zero velocity cannot be normalised, so a split may release fewer than BOMBLETS.
            if (childSpeed < 1e-4) {
                continue;
            }
            // A null split action means bomblets never split again.
            PyroFireball.launch(caster, BOMBLET.withDamage(damage).withVelocity((float) childSpeed),
                    pos, child.scale(1 / childSpeed), rightArm, tone, new PyroFireball.Extras(
                            null, (hit, normal) -> {
                                PyroBurningGround.plant(caster, level, hit, tone, burn);
                                if (cue[0]) {
                                    cue[0] = false;
                                    PyroFlames.sound(caster, hit,
                                            SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.05f, tone);
                                }
                            }, true));
        }
        PyroFlames.impactFlare(level, pos, tone);
        PyroFlames.knot(level, pos, 0.7, tone);
        PyroFlames.sound(caster, pos, SoundEvents.FIREWORK_ROCKET_BLAST, 0.5f, 1.4f, tone);
        shell.discard();
    }

    /** Where a shell is launched from: the throwing hand, with the arm raised above the look pitch. */
    private static Vec3 launchOrigin(final Caster caster, final boolean offHand) {
        // Looking level (pitch 0) raises the arm to -46; looking up at -60 gives -106, clamped to
        // -90.
        final double armPitch = Mth.clamp(caster.pitch() + CLIP_ARM_PITCH, -90, 90);
        return caster.hand(offHand, armPitch, 0.34, 0.46, 0.6);
    }

    /**
     * Resolves the caster's aim to a landing spot: a targeted entity, else the block hit, else the
     * ground below the end of the ray.
     *
     * @return the spot, pushed out to {@link #MIN_RANGE} if nearer, or {@code null} when the caster
     *         aims at open sky close by with no ground below
     */
    @Nullable
    private static Aim aim(final Caster caster, final ServerLevel level) {
        final Vec3 eye = caster.eyePos();
        final Vec3 end = eye.add(caster.aimDir().scale(MAX_RANGE));
        final Vec3 hit = caster.aimPoint(MAX_RANGE);
        final LivingEntity foe = caster.aimTarget(MAX_RANGE);
        Vec3 point;
        // A foe counts only when nearer than the block hit, and the shell lands at its feet, not
        // its box centre.
        if (foe != null && eye.distanceToSqr(foe.getBoundingBox().getCenter()) < eye.distanceToSqr(hit)) {
            point = foe.position();
        } else if (hit.distanceToSqr(end) > 1e-4) {
            point = hit;
        } else { // the ray hit nothing: look for ground below its end
            Vec3 floor = AimUtil.groundedPositionIfFound(level, end).orElse(null);
            if (floor == null) {
                // Looking steeply into empty air leaves no usable spot; otherwise the airborne ray
                // end is used.
                if (flat(eye, end) < MIN_RANGE) {
                    return null;
                }
                floor = end;
            }
            point = floor;
        }
        double distance = flat(eye, point);
        final boolean deadZone = distance < MIN_RANGE;
        // For example, a spot 2 blocks away flat moves to 5 along the same bearing, keeping its
        // height. A spot straight above or below uses the flat look direction.
        if (deadZone) { // push the spot out along the same bearing to the minimum range
            final Vec3 out = distance < 1e-3 ? AimUtil.lookFlat(caster.body()) : AimUtil.horizontalDir(eye, point);
            point = new Vec3(eye.x + out.x * MIN_RANGE, point.y, eye.z + out.z * MIN_RANGE);
            distance = MIN_RANGE;
        }
        return new Aim(point, distance, deadZone);
    }

    /** Where one shell lands: a uniform point in a disk around the spot whose radius grows with range. */
    private static Vec3 scatter(final Caster caster, final Aim aim) {
        // At 30 blocks the radius is 1.2, at 15 it is 0.6, and at 10.5 or less it stays at 0.42.
        final double radius = DISPERSION * Mth.clamp(aim.flat() / MAX_RANGE, DISPERSION_MIN_SCALE, 1);
        final RandomSource rng = caster.body().getRandom();
        final double angle = rng.nextDouble() * Math.PI * 2;
        final double r = Math.sqrt(rng.nextDouble()) * radius; // flat-uniform across the disk
        return aim.point().add(Math.cos(angle) * r, 0, Math.sin(angle) * r);
    }

    /**
     * The longest flight time, from {@link #FLIGHT_TICKS} down to {@link #FLIGHT_TICKS_MIN}, whose apex
     * stays under the roof above {@code origin}.
     *
     * @return the flight time, or {@code 0} when none fits
     */
    private static int flightTicks(final Caster caster, final ServerLevel level,
            final Vec3 origin, final Vec3 target) {
        final double room = headroom(caster, level, origin) - CEILING_MARGIN;
        // Longer flights arc higher, so the first fit found counting down is the longest that
        // clears the roof.
        for (int ticks = FLIGHT_TICKS; ticks >= FLIGHT_TICKS_MIN; ticks--) {
            // Under open sky the allowed apex is 8.4 - 0.4 = 8.0 blocks.
            if (apex(Ballistics.arc(origin, target, ticks, SHELL_GRAVITY).y, ticks) <= room) {
                return ticks;
            }
        }
        return 0;
    }

    /** Open air above {@code origin} up to the first solid block, probed over {@link #CEILING_PROBE}. */
    private static double headroom(final Caster caster, final ServerLevel level, final Vec3 origin) {
        final Vec3 top = origin.add(0, CEILING_PROBE, 0);
        final HitResult roof = level.clip(new ClipContext(
                origin, top, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster.body()));
        // Nothing hit within the probe counts as the full probe height.
        return roof.getType() == HitResult.Type.MISS ? CEILING_PROBE : roof.getLocation().y - origin.y;
    }

    /**
     * The height above launch that a shell with vertical launch speed {@code vy} reaches within
     * {@code ticks}, walked tick by tick until it stops rising.
     */
    private static double apex(final double vy, final int ticks) {
        double peak = 0;
        for (int t = 1; t <= ticks; t++) {
            final double y = vy * Ballistics.travel(t) - SHELL_GRAVITY * Ballistics.drop(t);
            // Returns 0 when the first tick is not above launch height.
            if (y <= peak) {
                return peak;
            }
            peak = y;
        }
        return peak;
    }

    /** Horizontal (XZ) distance in blocks. */
    private static double flat(final Vec3 from, final Vec3 to) {
        final double dx = to.x - from.x;
        final double dz = to.z - from.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Draws the ± pitch nudge for the launch sound. */
    private static float jitter(final Caster caster) {
        return (caster.body().getRandom().nextFloat() * 2 - 1) * PITCH_JITTER;
    }

    /** Sends a failure message at most once per volley and per cause. */
    private static void tellOnce(final Caster caster, final Volley volley, final int flag, final String langKey) {
        if ((volley.told & flag) != 0) {
            return;
        }
        volley.told |= flag;
        caster.fail(langKey);
    }

    /** A resolved landing spot with its flat distance and whether it was pushed out of the dead zone. */
    private record Aim(Vec3 point, double flat, boolean deadZone) {}

    /** One volley's state: its tick counter, the next throwing hand, and refusal bookkeeping. */
    public static final class Volley {

        private int tick;
        private boolean offHand;
        /** Bit flags of the failure messages already sent this volley. */
        private static final int TOLD_CLOSE = 1;
        private static final int TOLD_SKY = 1 << 1;
        private static final int TOLD_REACH = 1 << 2;
        private int told;
        /** Tick the current refusal began, {@code -1} if not refusing. */
        private int refusedSince = -1;

        /** Starts a refusal if none is running. */
        private void refuse() {
            // Later refusals keep the earliest start, so repeated refusals cannot extend the
            // grace.
            if (refusedSince < 0) {
                // The counter has already been bumped past the refusing tick. A refusal begun on
                // the call that read tick 0 stores 1, so the call that reads tick 20 returns END
                // unless a shell fires first.
                refusedSince = tick;
            }
        }

        /** A shell was fired: any refusal is over. */
        private void fired() {
            refusedSince = -1;
        }

        /** Whether the volley is currently refusing to fire. */
        private boolean refusing() {
            return refusedSince >= 0;
        }

        /** Whether the refusal has lasted {@link #REFUSAL_GRACE} ticks or more. */
        private boolean refusedTooLong() {
            return refusing() && tick - refusedSince >= REFUSAL_GRACE;
        }
    }
}
