package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.caster.Caster;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Flame Beam: per-tick logic of a held beam. Damage pulses ramp up over the channel's
 * life and only land once the fire has had time to reach the target.
 */
public final class FlameBeamEngine {
    public static final String BALANCE_KEY = FlameBeamAbility.class.getSimpleName();
    /** Stamina charged when the beam starts. */
    public static final float UPFRONT_COST = 6;
    /** Stamina drained per tick while held. */
    public static final float DRAIN_PER_TICK = 0.45f;

    /** Pulse damage at the start of the ramp. */
    private static final float PULSE_DAMAGE_START = 0.75f;
    /** Pulse damage at the end of the ramp. */
    private static final float PULSE_DAMAGE_MAX = 2;
    private static final int IGNITE_SECONDS = 2;
    /** Speed of the fire along the beam, used to delay the first hit on a new target. */
    private static final double FIRE_SPEED = 1.15;
    /** Upper bound on that delay, in ticks. */
    private static final int DWELL_MAX_TICKS = 4;
    /** Ticks between impact flares. */
    private static final int FLARE_INTERVAL = 5;
    /** Ticks between impact sounds. */
    private static final int IMPACT_SOUND_INTERVAL = 10;

    private FlameBeamEngine() {}

    /** Plays the ignition sound. */
    public static void ignite(Caster caster) {
        PyroBeamSounds.play(caster, caster.body().position(), 0f, 1f,
                FlameTone.of(caster), PyroBeamSounds.IGNITION);
    }

    /**
     * One tick of the held beam: aims, damages the first target on the line when a pulse
     * is due and the fire has reached it, and plays flares and sounds.
     *
     * <p>Returns the target hit by a pulse at full ramp, else {@code null}.
     */
    @Nullable
    public static net.minecraft.world.entity.LivingEntity tick(Caster caster,
                                                              Channel c) {
        ServerLevel level = caster.level();
        // Post-increment: the first tick runs with t = 0.
        int t = c.tick++;
        // Heat builds every held tick, whether or not anything is hit.
        PyroHeatState.gainBeamTick(caster);
        FlameTone style = FlameTone.of(caster);
        Vec3 eye = caster.eyePos();
        Vec3 end = FlameBeamAbility.beamEnd(level, caster.body(), eye, caster.aimDir());
        FlameBeamAbility.LineHit hit = FlameBeamAbility.firstOnLine(level, caster.body(), eye, end, caster::canHarm);
        LivingEntity victim = hit == null ? null : hit.entity();
        // A new target has to stay on the line for a distance-based delay before it burns.
        boolean fireArrived = c.dwellSatisfied(victim, hit == null ? 0.0 : hit.dist(), t);

        LivingEntity fullBurn = null;
        // nextPulse starts at 0, so the first pulse lands as soon as the fire reaches a target.
        if (t >= c.nextPulse && victim != null && fireArrived) {
            // The next pulse is scheduled only when a pulse fires. Ticks with no target leave it
            // due.
            c.nextPulse = t + FlameBeamAbility.PULSE_INTERVAL;
            // The ramp follows the beam's age, not time on the current target. At t = 30 it is
            // 0.5, so the base is 1.375.
            float ramp = Mth.clamp(t / (float) FlameBeamAbility.RAMP_TICKS, 0, 1);
            float base = Mth.lerp(ramp, PULSE_DAMAGE_START, PULSE_DAMAGE_MAX);
            float damage = caster.scaledDamage(base, BALANCE_KEY,
                    PyroHeatState.heatDamageBonus(caster));
            // Ignition happens before the hurt call, so the target burns even if the hit is
            // refused.
            victim.igniteForSeconds(IGNITE_SECONDS);
            if (Dmg.hurtRapid(victim, level, caster.damageSource(DamageTypes.ON_FIRE), damage)) {
                victim.hurtMarked = true;
                caster.onHit(victim);
                // A full burn needs t of at least 60 and a hit that actually landed.
                if (ramp >= 1) fullBurn = victim;
            }
        }
        // Flares fire at t = 0 and then every FLARE_INTERVAL ticks.
        if (t % FLARE_INTERVAL == 0) PyroFlames.impactFlare(level, end, style);
        if (t % IMPACT_SOUND_INTERVAL == 0) {
            impactSound(caster, eye, end,
                    victim != null && fireArrived ? victim : null,
                    Mth.clamp(t / (float) FlameBeamAbility.RAMP_TICKS, 0, 1), style);
        }
        return fullBurn;
    }

    /**
     * Plays the impact sound on the burning target, else on the wall the beam stopped
     * at; nothing when the beam ran to full reach.
     */
    private static void impactSound(Caster caster, Vec3 eye, Vec3 end,
                                    @Nullable LivingEntity victim, float ramp, FlameTone style) {
        float body = 0.7f + 0.3f * ramp;    // 0.7 to 1.0 with the ramp
        if (victim != null) {
            // at the middle of the target's body
            Vec3 at = victim.position().add(0, victim.getBbHeight() * 0.5, 0);
            PyroBeamSounds.play(caster, at, ramp, body, style, PyroBeamSounds.BODY_HIT);
        } else if (end.distanceToSqr(eye) < 20.0 * 20.0 - 1.0e-3) {
            PyroBeamSounds.play(caster, end, ramp, body, style, PyroBeamSounds.WALL_HIT);
        }
    }

    /** Plays the shutdown sound, scaled by how far the ramp got. */
    public static void shutdown(Caster caster, Channel c, boolean dry) {
        // c.tick has already advanced, so this is the number of ticks held.
        float ramp = Mth.clamp(c.tick / (float) FlameBeamAbility.RAMP_TICKS, 0, 1);
        PyroBeamSounds.play(caster, caster.body().position(), ramp, 1,
                FlameTone.of(caster),
                dry ? PyroBeamSounds.SHUTDOWN_DRY : PyroBeamSounds.SHUTDOWN);
    }

    public static final class Channel {
        private int tick;
        private int nextPulse;
        /** Set once the full-burn feat has been reported for this channel. */
        private boolean fullBurnReported;
        /** The target currently on the line and the tick it got there. */
        private net.minecraft.world.entity.LivingEntity onLine;
        private int onLineSince;

        /** Ticks this beam has been held. */
        public int age() { return tick; }

        /** Whether this channel already reported its full-burn feat. */
        public boolean fullBurnReported() { return fullBurnReported; }

        public void markFullBurnReported() { fullBurnReported = true; }

        /**
         * Whether {@code victim} has stayed on the line long enough for the fire to reach
         * it. Switching targets restarts the wait.
         */
        boolean dwellSatisfied(net.minecraft.world.entity.LivingEntity victim, double dist, int t) {
            // Entities are compared by reference, and null counts as a target. Losing the target
            // and finding it again restarts the wait.
            if (victim != onLine) {
                onLine = victim;
                onLineSince = t;
            }
            // The wait is one tick per FIRE_SPEED blocks, rounded up: 3 blocks waits ceil(2.61) =
            // 3 ticks, and 10 blocks would wait 9 but is capped at 4.
            int dwell = Math.min(Mth.ceil(dist / FIRE_SPEED), FlameBeamEngine.DWELL_MAX_TICKS);
            // With no target this is always false.
            return victim != null && t - onLineSince >= dwell;
        }
    }
}
