package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.caster.Caster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The Backdraft: the starve and the detonation.
 *
 * <p>It cannot be cast under water. Otherwise the caster starves the air for
 * {@link BackdraftAbility#STARVE_TICKS} ticks, snuffing fire blocks and burning
 * entities nearby and pulling harmable bodies inward, then reignites: every
 * harmable body in range is set alight, damaged (less at the edge) and thrown
 * outward. Each flame snuffed adds to the blast damage, up to a cap.
 */
public final class BackdraftEngine {

    /** Balance and mastery key, the class name exactly. */
    public static final String BALANCE_KEY = BackdraftAbility.class.getSimpleName();
    /**
     * Passed as the ability's stamina cost.
     */
    public static final float COST = 35;

    // ---- the starve ----
    /** How far the starve and the blast reach. */
    private static final double RADIUS = 12;

    /** How long the column lingers after the blast. */
    public static final int TAIL_TICKS = 10;

    // ---- the tail column ----
    /** In the tail, a column every this many ticks. */
    private static final int COLUMN_INTERVAL = 2;
    /**
     * Height and width of each tail column handed to the flame stream.
     */
    private static final double COLUMN_HEIGHT = 6, COLUMN_WIDTH = 2.4;
    /** Pull strength per tick, ramping from the base by the gain over the starve. */
    private static final double PULL_BASE = 0.02, PULL_GAIN = 0.06;
    /** Inside this distance of the caster nothing is pulled. */
    private static final double PULL_DEAD_ZONE = 1.0;
    /** Tick of the second fire-block sweep. */
    private static final int SECOND_SWEEP_TICK = 20;
    /**
     * Caps only the gather visuals, per block sweep and per starve tick for entities. The snuff
     * counts themselves are not capped.
     */
    private static final int GATHER_CAP = 24;
    /** The caster's slowness, re-applied every ten ticks for fourteen ticks so
     * it never lapses between stamps. */
    private static final int SLOW_REFRESH = 10, SLOW_TICKS = 14, SLOW_AMPLIFIER = 3;
    /** Heartbeat interval, tightening from the start to the end value. */
    private static final int PULSE_INTERVAL_START = 10, PULSE_INTERVAL_END = 4;
    private static final float PULSE_PITCH = 0.6f;
    /** The inhale cue rides ahead of the release it opens. */
    private static final int INHALE_TICK = BackdraftAbility.STARVE_TICKS - 4;
    /**
     * The rumble magnitude is interpolated between these by starve progress.
     */
    private static final float RUMBLE_MIN = 0.04f, RUMBLE_MAX = 0.12f;
    private static final double SHAKE_RANGE = 20;
    /**
     * Inrush and knot visuals are drawn on every other starve tick.
     */
    private static final int INRUSH_INTERVAL = 2;
    /** The knot grows over the starve from the start scale to the end scale. */
    private static final double KNOT_SCALE_START = 0.3, KNOT_SCALE_END = 1.5;

    // ---- the release ----
    private static final Vec3 KNOT_LIFT = new Vec3(0, 1, 0);
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** Blast damage: a base plus a bonus per flame snuffed, capped. */
    private static final float BASE_DAMAGE = 12, DAMAGE_PER_SNUFF = 2, SNUFF_BONUS_CAP = 10;
    /** Share of the damage taken at the very edge of the blast. */
    private static final float EDGE_FRACTION = 0.5f;
    private static final int IGNITE_SECONDS = 4;
    /** Outward shove and upward lift of the blast. */
    private static final double KNOCKBACK = 1.1, KNOCKBACK_LIFT = 0.45;
    private static final double BURST_VISUAL_RADIUS = 8;
    private static final float SLAM_MAGNITUDE = 0.35f;
    private static final int FLASH_TICKS = 8;

    private BackdraftEngine() {}

    /** One cast's accounting. */
    public static final class Cast {
        private int tick, snuffed;
        /**
         * Tracked by UUID, so a body that catches fire again during the same cast is put out but
         * not counted twice.
         */
        private final Set<UUID> snuffedEntities = new HashSet<>();
        /**
         * Starts at 0, so the first heartbeat plays on tick 0.
         */
        private int nextPulse;
        /** Set on the tick that detonates, taken once by the ability. */
        @Nullable
        private Blast blast;

        /** The blast that landed this tick, if any, handed over exactly once. */
        @Nullable
        public Blast takeBlast() {
            Blast landed = blast;
            blast = null;
            return landed;
        }
    }

    /** What the blast did: who it hit, how many flames were snuffed and the
     * damage bonus they gave. */
    public record Blast(List<LivingEntity> hit, int snuffed, float bonus) {}

    /** Whether the caster's body is out of the water. */
    public static boolean hasAir(Caster caster) {
        return !caster.body().isUnderWater();
    }

    /** Begin the starve with its opening sounds. The {@link #hasAir} check is
     * the caller's. */
    public static Cast begin(Caster caster) {
        ServerLevel level = caster.level();
        FlameTone tone = FlameTone.of(caster);
        Vec3 at = caster.body().position();
        PyroFlames.sound(caster, at, SoundEvents.GENERIC_EXTINGUISH_FIRE, 1.2f, 0.8f, tone);
        PyroFlames.sound(caster, at, SoundEvents.BEACON_DEACTIVATE, 1.2f, 0.5f, tone);
        return new Cast();
    }

    /** Advances the cast one tick. False ends the cast. */
    public static boolean tick(Caster caster, Cast cast) {
        ServerLevel level = caster.level();
        Vec3 center = caster.body().position();
        // Post-increment: t is this call's index. Ticks 0–42 starve, 43 detonates, 44–52 run the
        // tail, and 53 returns false.
        int t = cast.tick++;
        if (t == BackdraftAbility.STARVE_TICKS) {
            // Returns true on the blast tick, so the ability can take the blast in the same call.
            cast.blast = reignite(caster, level, center, cast.snuffed);
            return true;
        }
        // The tail sees sinceSlam from 1 upward.
        if (t > BackdraftAbility.STARVE_TICKS) return tail(caster, level, center, t - BackdraftAbility.STARVE_TICKS);
        starve(caster, level, center, cast, t);
        return true;
    }

    // ---- the starve ----

    /** One tick of the starve: snuffing, the pull, the sounds and visuals. */
    private static void starve(Caster caster, ServerLevel level, Vec3 center, Cast cast, int t) {
        LivingEntity body = caster.body();
        FlameTone tone = FlameTone.of(caster);
        // Runs from 0 to 42/43 (about 0.98); it never reaches 1 inside the starve.
        float progress = t / (float) BackdraftAbility.STARVE_TICKS;
        Vec3 knot = center.add(KNOT_LIFT);

        // The caster is slowed for the whole starve.
        if (t % SLOW_REFRESH == 0) body.addEffect(new MobEffectInstance(
                MobEffects.SLOWNESS, SLOW_TICKS, SLOW_AMPLIFIER, true, false, false));

        // One block sweep at the start and another at the midpoint.
        if (t == 0 || t == SECOND_SWEEP_TICK)
            cast.snuffed += extinguishBlocks(level, center, knot, tone);

        int gathered = 0;
        // Example: 0.02 at tick 0, rising to about 0.079 by tick 42.
        double strength = PULL_BASE + PULL_GAIN * progress;
        // Every living entity in range is put out (the caster too, without
        // counting); harmable ones are pulled toward the caster.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, body.getBoundingBox().inflate(RADIUS),
                e -> e.isAlive() && e.distanceToSqr(center) <= RADIUS * RADIUS)) {
            // The caster is put out too, but never counted or gathered.
            if (e.isOnFire()) {
                e.clearFire();
                // Each other entity counts once per cast.
                if (e != body && cast.snuffedEntities.add(e.getUUID())) {
                    cast.snuffed++;
                    // Only newly counted bodies advance this counter toward the gather cap.
                    if (gathered++ < GATHER_CAP)
                        PyroFlames.gather(level, e.position().add(0, e.getBbHeight() * 0.5, 0), knot, tone);
                }
            }
            if (e != body && caster.canHarm(e)) {
                Vec3 toCenter = center.subtract(e.position());
                // Skipping is safe here: the snuff above has already run, and the pull is the last
                // step.
                if (toCenter.length() < PULL_DEAD_ZONE) continue;
                // Grounded bodies are drawn along the ground only.
                Vec3 dir = e.onGround() ? new Vec3(toCenter.x, 0, toCenter.z) : toCenter;
                // A grounded body straight above or below the caster has no horizontal offset, so
                // it is not pulled.
                if (dir.lengthSqr() < 1.0e-6) continue;
                Harm.push(body, e, dir.normalize().scale(strength));
            }
        }

        // A heartbeat with a rumble, quickening as the starve goes on, then
        // the inhale just before the release.
        if (t < INHALE_TICK) {
            if (t >= cast.nextPulse) {
                PyroFlames.sound(caster, center, SoundEvents.WARDEN_HEARTBEAT, 1, PULSE_PITCH, tone);
                // Example: progress 0 gives 10 ticks between beats; progress 0.5 gives round(7) =
                // 7.
                int interval = Math.round(Mth.lerp(progress, PULSE_INTERVAL_START, PULSE_INTERVAL_END));
                Fx.shake(level, center, SHAKE_RANGE, Mth.lerp(progress, RUMBLE_MIN, RUMBLE_MAX), 0, interval);
                cast.nextPulse = t + interval;
            }
        } else if (t == INHALE_TICK)
            PyroFlames.sound(caster, center, SoundEvents.BREEZE_INHALE, 1.2f, 0.8f, tone);

        // The inrush and the growing knot.
        if (t % INRUSH_INTERVAL == 0) {
            PyroFlames.inrush(level, knot, RADIUS, t, progress, tone);
            PyroFlames.knot(level, knot, Mth.lerp(progress, KNOT_SCALE_START, KNOT_SCALE_END), tone);
        }
    }

    // ---- the release ----

    /** The release: damage, fire and shove by distance. */
    private static Blast reignite(Caster caster, ServerLevel level, Vec3 center, int snuffed) {
        LivingEntity body = caster.body();
        PyroHeatState.gainBackdraft(caster);
        FlameTone tone = FlameTone.of(caster);
        // Computed once per blast, so every victim shares the same base before the falloff.
        float bonus = Math.min(DAMAGE_PER_SNUFF * snuffed, SNUFF_BONUS_CAP);
        float damage = caster.scaledDamage(BASE_DAMAGE + bonus, BALANCE_KEY, PyroHeatState.heatDamageBonus(caster));
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, body.getBoundingBox().inflate(RADIUS),
                e -> e != body && e.isAlive() && e.distanceToSqr(center) <= RADIUS * RADIUS && caster.canHarm(e))) {
            float edge = (float) (victim.position().distanceTo(center) / RADIUS);
            // Full damage at the centre, down to the edge fraction at the rim.
            float share = Mth.lerp(Mth.clamp(edge, 0, 1), 1, EDGE_FRACTION);
            victim.igniteForSeconds(IGNITE_SECONDS);
            Dmg.hurt(victim, level, caster.damageSource(DamageTypes.ON_FIRE), damage * share);
            Vec3 away = new Vec3(victim.getX() - center.x, 0, victim.getZ() - center.z);
            // A victim directly above or below the centre gets only the upward lift.
            Vec3 dir = away.lengthSqr() < 1.0e-6 ? Vec3.ZERO : away.normalize();
            Harm.push(body, victim, dir.scale(KNOCKBACK).add(0, KNOCKBACK_LIFT, 0));
            hit.add(victim);
        }
        Vec3 knot = center.add(KNOT_LIFT);
        PyroFlames.burst(level, knot, BURST_VISUAL_RADIUS, tone);
        Fx.shake(level, center, 30.0, SLAM_MAGNITUDE, FLASH_TICKS / 2, 16);
        // A brief flash so the instant of ignition reads.
        Fx.screenShake(level, center, 18.0, FLASH_TICKS, tone.style().mid(), true);
        return new Blast(hit, snuffed, bonus);
    }

    /** The settling air: a short column so the rest pose is not an instant cut. */
    private static boolean tail(Caster caster, ServerLevel level, Vec3 center, int sinceSlam) {
        // sinceSlam 1–9 keep the cast alive; columns appear at 2, 4, 6 and 8.
        if (sinceSlam >= TAIL_TICKS) return false;
        if (sinceSlam % COLUMN_INTERVAL == 0)
            PyroFlames.stream(level, center.add(KNOT_LIFT), UP, COLUMN_HEIGHT, COLUMN_WIDTH, FlameTone.of(caster));
        return true;
    }

    /**
     * Removes every fire block within {@link #RADIUS} of the centre (a spherical
     * scan of the surrounding box) and returns how many were removed. Only the
     * first {@link #GATHER_CAP} get a gather effect toward the knot.
     */
    private static int extinguishBlocks(ServerLevel level, Vec3 center, Vec3 knot, FlameTone tone) {
        BlockPos min = BlockPos.containing(center.x - RADIUS, center.y - RADIUS, center.z - RADIUS);
        BlockPos max = BlockPos.containing(center.x + RADIUS, center.y + RADIUS, center.z + RADIUS);
        int snuffed = 0;
        double r2 = RADIUS * RADIUS;
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            // Measured to each block's centre, so the box corners outside the sphere are skipped.
            if (pos.distToCenterSqr(center.x, center.y, center.z) > r2) continue;
            if (!level.getBlockState(pos).is(BlockTags.FIRE)) continue;
            level.removeBlock(pos, false);
            // The count keeps rising past the cap; only the visual stops.
            if (snuffed < GATHER_CAP) PyroFlames.gather(level, Vec3.atCenterOf(pos), knot, tone);
            snuffed++;
        }
        return snuffed;
    }
}
