package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.caster.Caster;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Fire Jets: a tap bursts the caster along the aim, a hold keeps thrusting with a
 * heading that turns toward the look direction, plus strafe and lift input.
 */
public final class FireJetsEngine {
    /**
     * The key is the simple name of FireJetsAbility, so renaming that class changes which balance
     * entry applies.
     */
    public static final String BALANCE_KEY = FireJetsAbility.class.getSimpleName();

    /** Upfront stamina cost of a tap. */
    public static final float TAP_COST = 10f;
    /** Drain per tick while the jets are held. */
    public static final float DRAIN_PER_TICK = 0.6f;
    /** Ticks after which a press counts as a hold and starts building heat. */
    public static final int HOLD_START_TICKS = 6;

    /** Burst exit speed (blocks/tick). */
    private static final double BURST_SPEED = 1.15;
    /** Minimum vertical speed when launching from the ground. */
    private static final double GROUND_LIFT = 0.35;
    /** Acceleration at ignition. */
    private static final double ACCEL_IGNITE = 0.06;
    /** Acceleration once the throttle is fully open. */
    private static final double ACCEL_FULL = 0.18;
    /** Per-tick decay of speed, strafe and lift. */
    private static final double AIR_DRAG = 0.90;
    /** Per-tick mix of the heading toward the look direction. */
    private static final double TURN_RATE = 0.45;
    /** Strafe thrust factor, scaled by the current acceleration. */
    private static final double STRAFE_ACCEL = 0.45;
    /** Lift thrust factor, scaled by the current acceleration. */
    private static final double LIFT_ACCEL = 0.35;
    /** Upward compensation for gravity while thrusting. */
    private static final double GRAVITY = 0.08;
    /** Smoothed travel needed to enter cruising. */
    private static final double CRUISE_ENTER = 0.55;
    /** Smoothed travel below which cruising ends. */
    private static final double CRUISE_LEAVE = 0.30;
    /** Smoothing factor for the travelled distance per tick. */
    private static final double CRUISE_SMOOTHING = 0.4;

    private FireJetsEngine() {}

    /** Launches the caster along {@code aim} and starts a new jet. */
    public static Jet burst(Caster caster, Vec3 aim) {
        LivingEntity body = caster.body();
        // Exit speed is BURST_SPEED times the length of aim, so it is 1.15 blocks/tick only for a
        // unit aim.
        Vec3 velocity = aim.scale(BURST_SPEED);
        if (body.onGround()) {
            // From the ground the vertical part gets +0.2 and at least GROUND_LIFT. A level aim (y
            // 0) gives max(0.2, 0.35) = 0.35, and even a downward aim still leaves the ground.
            velocity = new Vec3(velocity.x, Math.max(velocity.y + 0.2, GROUND_LIFT), velocity.z);
        }
        body.setDeltaMovement(velocity);
        // Flags the entity so the new velocity is sent to the client instead of being overwritten
        // there.
        body.hurtMarked = true;
        // Fall distance gathered before the burst is dropped, so a jet out of a fall does not land
        // with that damage.
        body.resetFallDistance();
        Jet jet = new Jet(aim, BURST_SPEED, body.position());
        caster.level();
        Vec3 at = body.position();
        FlameTone style = FlameTone.of(caster);
        PyroFlames.sound(caster, at, SoundEvents.BLAZE_SHOOT, 0.9f, 1.15f, style);
        PyroFlames.sound(caster, at, SoundEvents.FIRECHARGE_USE, 0.7f, 0.55f, style);
        PyroFlames.sound(caster, at, SoundEvents.BLAZE_SHOOT, 0.6f, 0.7f, style);
        PyroFlames.sound(caster, at, SoundEvents.GENERIC_EXPLODE.value(), 0.3f, 0.8f, style);
        PyroHeatState.gainJetTap(caster);
        return jet;
    }

    /** Returns the jet's current tick and advances it. */
    public static int advance(Jet jet) {
        // Post-increment: the first call returns 0, so thrust sees t = 0, 1, 2, ...
        return jet.tick++;
    }

    /**
     * Applies one tick of held thrust. Returns true when the cruising state changed.
     */
    public static boolean thrust(Caster caster, Jet jet, int t, Steering steering) {
        LivingEntity body = caster.body();
        // Heat builds only once the press counts as a hold, so a tap adds only its one-off gain.
        if (t >= HOLD_START_TICKS) {
            PyroHeatState.gainJetTick(caster);
        }
        // throttle opens over the first 15 ticks
        double throttle = Math.min(1.0, (t + 1) / 15.0);
        // At t = 0 the throttle is 1/15 and accel is about 0.068. From t = 14 on it is the full
        // 0.18.
        double accel = Mth.lerp(throttle, ACCEL_IGNITE, ACCEL_FULL);
        Vec3 heading = jet.carve(steering.direction());
        // Without the cap, speed settles where s = 0.9 s + 0.18, i.e. 1.8. The cap holds it to
        // 1.3.
        jet.speed = Math.min(1.3, jet.speed * AIR_DRAG + accel);
        double strafe = steering.strafe();
        double lift = steering.lift();
        // Decaying sums settle at input * factor * accel / (1 - 0.9). Full strafe at full throttle
        // gives 0.45 * 0.18 / 0.1 = 0.81, and full lift gives 0.63.
        jet.strafe = jet.strafe * AIR_DRAG + STRAFE_ACCEL * accel * strafe;
        jet.lift = jet.lift * AIR_DRAG + LIFT_ACCEL * accel * lift;
        // The strafe is applied against horizontalRight, so the sign of the strafe input is
        // flipped here.
        Vec3 velocity = heading.scale(jet.speed).add(AimUtil.horizontalRight(caster.yaw()).scale(-jet.strafe))
                .add(0.0, GRAVITY + jet.lift, 0.0);
        if (body.onGround()) {
            // On the ground the jet always pushes up at least GROUND_LIFT, so holding the jets
            // lifts off.
            velocity = new Vec3(velocity.x, Math.max(velocity.y, GROUND_LIFT), velocity.z);
        }
        // The clamp applies to the sum of heading, strafe and lift, so side input cannot push the
        // total past 1.3.
        if (velocity.length() > 1.3) {
            velocity = velocity.normalize().scale(1.3);
        }
        body.setDeltaMovement(velocity);
        body.hurtMarked = true;
        body.resetFallDistance();
        Vec3 pos = body.position();
        // This is measured travel since the previous call (or the burst), kept apart from the
        // commanded speed.
        double moved = pos.distanceTo(jet.lastPos);
        jet.lastPos = pos;
        jet.moved = moved;
        jet.commanded = velocity.length();
        // Exponential smoothing. From 0 with 1.0 block per tick it reads 0.4 and then 0.64, so
        // cruising starts on the second such tick.
        jet.cruiseTravel += (moved - jet.cruiseTravel) * CRUISE_SMOOTHING;
        // hysteresis: entering needs more travel than staying
        boolean cruising = t >= HOLD_START_TICKS
                && (jet.cruising ? jet.cruiseTravel >= CRUISE_LEAVE : jet.cruiseTravel >= CRUISE_ENTER);
        if (cruising != jet.cruising) {
            jet.cruising = cruising;
            // Returns true only on a change, so callers react once per transition.
            return true;
        }
        return false;
    }

    /**
     * Landing only plays a sound. Jet state is not touched.
     */
    public static void land(Caster caster) {
        PyroFlames.sound(caster, caster.body().position(), SoundEvents.FIRE_EXTINGUISH, 0.6f, 1.1f,
                FlameTone.of(caster));
    }

    /** Steering input for a held jet. */
    public interface Steering {
        /** Direction the jets should turn toward. */
        Vec3 direction();

        /** Signed strafe input this tick. */
        double strafe();

        /** Signed lift input this tick. */
        double lift();
    }

    /** State of one jet flight. */
    public static final class Jet {
        private int tick;
        private Vec3 heading;
        private double speed;
        /** Smoothed strafe thrust. */
        private double strafe;
        /** Smoothed lift thrust. */
        private double lift;
        private Vec3 lastPos;
        /** Distance actually travelled during the last tick. */
        private double moved;
        /** Speed commanded during the last tick. */
        private double commanded;
        /** Smoothed distance per tick, read by the cruise hysteresis. */
        private double cruiseTravel;
        private boolean cruising;

        /**
         * The heading is stored as given. The first carve normalizes it.
         */
        Jet(Vec3 heading, double speed, Vec3 pos) {
            this.heading = heading;
            this.speed = speed;
            this.lastPos = pos;
        }

        /** Ticks this jet has run. */
        public int age() { return tick; }
        /** Whether the jet is past the hold threshold. */
        public boolean engaged() { return tick > HOLD_START_TICKS; }
        /** Distance travelled during the last tick. */
        public double moved() { return moved; }
        /** Speed commanded during the last tick. */
        public double commanded() { return commanded; }
        /** Whether the jet is currently cruising. */
        public boolean cruising() { return cruising; }

        /** Turns the heading toward {@code look} by the turn rate and returns it. */
        Vec3 carve(Vec3 look) {
            // This is a linear mix, not a rotation. With opposite unit vectors the result has
            // length 0.1 and still points along the old heading.
            Vec3 nd = heading.add(look.subtract(heading).scale(TURN_RATE));
            // Guards the normalize below against a near-zero vector; in that case look is taken
            // unchanged.
            if (nd.lengthSqr() < 1.0e-6) {
                nd = look;
            }
            // The heading stays unit length, so jet.speed alone sets the forward speed.
            heading = nd.normalize();
            return heading;
        }
    }

}
