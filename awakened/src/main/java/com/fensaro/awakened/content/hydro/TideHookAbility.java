/*
 * Implements a grab-or-pull ability driven by two per-caster maps. activate either stores a Grab
 * for an aimed creature or launches the caster toward the aimed block. serverTick then steers the
 * grabbed creature each tick toward a point along the caster's look, until the grab's tick budget
 * runs out. Secondary actions either change the hold distance or fling the creature, which ends
 * the grab and starts a Trail. drop and fling both stop the grip animation and clear
 * TideHookVisual. trailTick runs at the start of every serverTick, so trails keep drawing after
 * the grab is gone.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Tide Hook.
 *
 * <p><b>Hook:</b> seizes the aimed creature and holds it in front of the caster
 * for a limited time. With no creature aimed at, the caster is pulled toward the
 * aimed block instead.
 *
 * <p><b>While gripping:</b> secondary actions fling the target along the look
 * direction, or move the hold point out and in. A flung target leaves a short
 * droplet trail that never changes its velocity.
 */
public final class TideHookAbility extends Ability {
    private static final float COST = 20f;
    private static final int UNLOCK = 7;
    /**
     * Water drawn through Hydro.take on a successful cast. A failed activation takes none.
     */
    private static final float WATER = 2f;

    private static final double AIM_RANGE = 22;
    private static final double MIN_HOLD = 2.0;
    /**
     * Base cap on hold distance. It is scaled by mastery at activation and then fixed for that
     * grab.
     */
    private static final double MAX_HOLD = 6;
    private static final double HOLD_STEP = 1.5;
    /**
     * Ticks a grab lasts before serverTick drops the target.
     */
    private static final int MAX_TICKS = 60;

    /** Pull a grabbed target toward the hold point: damped, capped (never teleports in). */
    private static final double FOLLOW_GAIN = 0.85, FOLLOW_MAX_SPEED = 2.0;
    /** Self-pull onto a block: base speed + per-block, capped. */
    private static final double PULL_MIN = 0.9, PULL_PER_BLOCK = 0.06, PULL_MAX = 2.3;
    /** How long a flung target's droplet trail lasts, in ticks. */
    private static final int TRAIL_TICKS = 6;
    /** Launch speed of a fling. */
    private static final double THROW_SPEED = 1.3;
    /** Base damage of a fling. */
    private static final float THROW_DAMAGE = 5f;

    /** Held animation clip while gripping. */
    public static final String GRIP_CLIP = "hydro_hook_grip";
    /** Active grabs by caster. */
    private final Map<UUID, Grab> grabs = activeState();
    /** Droplet trails behind just-flung targets. */
    private final Map<UUID, Trail> trails = playerState();

    public TideHookAbility() {
        super("tide_hook", COST, UNLOCK);
    }

    @Override
    protected boolean cancelsOnDimensionChange() { return true; }

    @Override
    public boolean usesGripControls() { return true; }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(5).range(22).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Only one grab per caster: a second activation while gripping fails instead of replacing
        // it.
        if (grabs.containsKey(player.getUUID())) {
            return fail(player, "awakened.fail.busy");
        }
        ServerLevel level = player.level();
        Vec3 hand = AimUtil.handPosition(player);
        // Aim range and hold cap are both scaled by mastery from their base values.
        double range = MasteryScaling.scaled((float) AIM_RANGE, player);
        double maxHold = MasteryScaling.scaled((float) MAX_HOLD, player);

        // Hook a living creature — the signature grab.
        LivingEntity target = AimUtil.aimedLivingEntity(player, range,
                e -> Harm.controls(player, e));
        if (target != null) {
            // Water is taken only once a target is found. The Cast is kept in the Grab for its wet
            // flag and for the fling's damage.
            Hydro.Cast cast = Hydro.take(player, WATER);
            Hydro.show(player, cast, hand);
            // The hold starts at the current eye-to-feet distance, clamped between MIN_HOLD and
            // the scaled cap. At 10 blocks with a cap of 6 it holds at 6, and at 1 block it holds
            // at 2.
            double holdDist = Math.max(MIN_HOLD, Math.min(maxHold,
                    player.getEyePosition().distanceTo(target.position())));
            grabs.put(player.getUUID(), new Grab(target, holdDist, maxHold, MAX_TICKS, cast));
            PowerService.playAnimation(player, GRIP_CLIP, true);
            TideHookVisual.grip(player, target, cast.wet());
            HydroFx.droplets(level, waist(target), 10, 0.4, cast.wet());
            Fx.sound(level, player.position(), SoundEvents.FISHING_BOBBER_THROW, SoundSource.PLAYERS, 1f, 0.8f);
            Fx.sound(level, target.position(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.6f, 1.3f);
            return true;
        }

        // No creature — pull yourself onto a block.
        HitResult hit = player.pick(range, 1f, false);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return fail(player, "awakened.hydrokinetic.no_hook");
        }
        Hydro.Cast cast = Hydro.take(player, WATER);
        Hydro.show(player, cast, hand);
        Vec3 to = hit.getLocation();
        // The BLOCK type check above guarantees this is a BlockHitResult.
        Direction face = ((BlockHitResult) hit).getDirection();
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        Vec3 toLatch = to.subtract(player.getEyePosition());
        // Pull speed grows with distance and is capped. 10 blocks gives 0.9 + 10 × 0.06 = 1.5,
        // while 30 blocks would give 2.7 and is held at PULL_MAX 2.3.
        double pull = Math.max(PULL_MIN, Math.min(PULL_MAX, PULL_MIN + toLatch.length() * PULL_PER_BLOCK));
        Vec3 dir = toLatch.normalize();
        // The extra 0.35 adds upward lift on top of the aimed direction.
        player.setDeltaMovement(dir.x * pull, dir.y * pull + 0.35, dir.z * pull);
        // hurtMarked makes the server send the new velocity to the client.
        player.hurtMarked = true;
        // Fall distance is reset and slow falling is applied for 60 ticks, softening the landing
        // after the pull.
        player.resetFallDistance();
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false));
        HydroJetFx.tendril(level, player, to, normal, cast.wet());
        HydroJetFx.latch(level, to, normal, cast.wet());
        Fx.sound(level, player.position(), SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.PLAYERS, 1f, 1.2f);
        return true;
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        // No cast clip while already gripping; the held grip pose keeps playing.
        return grabs.containsKey(player.getUUID()) ? null : "hydro_hook_cast";
    }

    @Override
    public void serverTick(ServerPlayer player) {
        // Trails are advanced before the grab check so they keep going after a fling has removed
        // the grab.
        trailTick(player);
        Grab grab = grabs.get(player.getUUID());
        if (grab == null) return;
        LivingEntity target = grab.target;
        if (!target.isAlive() || target.isRemoved()) {
            // A target that dies while held counts toward the quest feat when Foes credits this
            // caster. The grab is then removed without drop's splash and sound.
            if (Foes.defeatedBy(target, player)) {
                QuestSystem.feat(player, "hydro_drown_hold");
            }
            // The target is gone: end the grip.
            grabs.remove(player.getUUID());
            PowerService.stopHeldAnimation(player, GRIP_CLIP);
            TideHookVisual.clear(player);
            return;
        }
        ServerLevel level = player.level();

        Vec3 hold = player.getEyePosition().add(player.getLookAngle().scale(grab.holdDist));
        Vec3 center = waist(target);
        Vec3 toHold = hold.subtract(center);
        double dist = toHold.length();
        // Speed is 0.85 of the gap, capped at 2.0: a 1-block gap moves at 0.85 and a 4-block gap
        // at 2.0. Under 0.05 the target is held still, so a near-zero vector is never normalized.
        Vec3 desired = dist < 0.05 ? Vec3.ZERO
                : toHold.normalize().scale(Math.min(dist * FOLLOW_GAIN, FOLLOW_MAX_SPEED));
        // Set the held velocity directly instead of adding to it.
        target.setDeltaMovement(desired);
        // Pushes the overwritten velocity to clients.
        target.hurtMarked = true;
        target.resetFallDistance();
        // These 8-tick effects are renewed on every held tick, so they lapse shortly after
        // release.
        Harm.effect(player, target, new MobEffectInstance(MobEffects.SLOWNESS, 8, 2, false, false));
        Harm.effect(player, target, new MobEffectInstance(MobEffects.WEAKNESS, 8, 1, false, false));
        // Particles appear on every fourth remaining tick.
        if (grab.ticksLeft % 4 == 0) {
            Fx.burst(level, ParticleTypes.FALLING_WATER, center, 3, target.getBbWidth() * 0.6, 0);
        }
        // With MAX_TICKS 60, the 60th held tick brings the count to zero and drops the target.
        if (--grab.ticksLeft <= 0) {
            drop(player);
        }
    }

    @Override
    public void onRelease(ServerPlayer player) {
        drop(player);
    }

    /** Action 0 flings, 1 moves the hold point out, 2 pulls it in. */
    @Override
    public void onSecondaryAction(ServerPlayer player, int action) {
        // Actions with no active grab, and unknown action numbers, are ignored.
        if (!grabs.containsKey(player.getUUID())) return;
        switch (action) {
            case AbilityActionPayload.FLING -> fling(player);
            case AbilityActionPayload.EXTEND -> adjustHold(player, HOLD_STEP);
            case AbilityActionPayload.RETRACT -> adjustHold(player, -HOLD_STEP);
            default -> { }
        }
    }

    /** Lets go of the gripped target. */
    private void drop(ServerPlayer player) {
        // Removing the grab stops serverTick from steering the target. Calling drop with no grab
        // does nothing.
        Grab grab = grabs.remove(player.getUUID());
        if (grab == null) return;
        PowerService.stopHeldAnimation(player, GRIP_CLIP);
        TideHookVisual.clear(player);
        // A dead target gets no splash or sound.
        if (!grab.target.isAlive()) return;
        HydroFx.droplets(player.level(), waist(grab.target), 14, 0.5, grab.cast.wet());
        Fx.sound(player.level(), player.position(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.5f, 0.8f);
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // The grip clip is stopped only while a grab exists. The visual is cleared either way,
        // before the base cleanup.
        if (grabs.containsKey(player.getUUID())) {
            PowerService.stopHeldAnimation(player, GRIP_CLIP);
        }
        TideHookVisual.clear(player);
        super.clearPlayer(player);
    }

    private void adjustHold(ServerPlayer player, double delta) {
        Grab grab = grabs.get(player.getUUID());
        if (grab != null) {
            // Clamped to MIN_HOLD and this grab's own scaled cap: 5 + 1.5 with a cap of 6 gives 6,
            // and 2.5 − 1.5 gives 2.
            grab.holdDist = Math.max(MIN_HOLD, Math.min(grab.maxHold, grab.holdDist + delta));
        }
    }

    /** The grip point: the creature's middle, not its feet. */
    private static Vec3 waist(LivingEntity target) {
        // Half the bounding-box height above the feet.
        return target.position().add(0, target.getBbHeight() * 0.5, 0);
    }

    /** Throws the gripped target along the caster's look direction and damages it. */
    private void fling(ServerPlayer player) {
        // The grab is removed before the velocity is set, so the next serverTick does not override
        // the throw.
        Grab grab = grabs.remove(player.getUUID());
        if (grab == null) return;
        PowerService.stopHeldAnimation(player, GRIP_CLIP);
        TideHookVisual.clear(player);
        if (!grab.target.isAlive()) return;
        PowerService.playAnimation(player, "hydro_hook_fling");
        LivingEntity target = grab.target;
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        boolean wet = grab.cast.wet();
        Vec3 waist = waist(target);
        HydroJetFx.whip(level, AimUtil.handPosition(player), waist.add(look.scale(2.0)), wet);
        // Launch velocity is 1.3 along the look direction plus 0.2 upward.
        target.setDeltaMovement(look.x * THROW_SPEED, look.y * THROW_SPEED + 0.20, look.z * THROW_SPEED);
        target.hurtMarked = true;
        // Damage starts from THROW_DAMAGE and is computed by Hydro.damage with the grab's cast.
        Hydro.hit(player, target, Hydro.damage(player, this, THROW_DAMAGE, grab.cast));
        HydroFx.splash(level, waist, look, 1.0, wet);
        HydroFx.impactRing(level, waist, new Vec3(0, 1, 0), 1.2 + target.getBbWidth(), wet);
        HydroFx.droplets(level, waist, 20, 0.5, wet);
        Fx.sound(level, target.position(), SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 1f, 0.8f);
        Fx.shakeFor(player, player.getEyePosition(), 4, 0.05f, 1, 3);
        // Droplet trail only; the target's velocity is not touched again.
        trails.put(player.getUUID(), new Trail(target, TRAIL_TICKS, wet));
        // The flung target is passed to the mastery award as a hit.
        MasterySystem.award(player, MasteryReason.HIT, target);
    }

    private static final class Grab {
        private final LivingEntity target;
        /**
         * Changed only by adjustHold, and always kept between MIN_HOLD and maxHold.
         */
        private double holdDist;
        private final double maxHold;
        /**
         * Counts down in serverTick, and reaching zero drops the target.
         */
        private int ticksLeft;
        private final Hydro.Cast cast;

        private Grab(LivingEntity target, double holdDist, double maxHold, int ticksLeft, Hydro.Cast cast) {
            this.target = target;
            this.holdDist = holdDist;
            this.maxHold = maxHold;
            this.ticksLeft = ticksLeft;
            this.cast = cast;
        }
    }

    /** Short droplet trail behind a flung target. */
    private static final class Trail {
        private final LivingEntity target;
        /**
         * Decremented before each check: TRAIL_TICKS of 6 draws on six ticks and the trail ends on
         * the seventh.
         */
        private int ticksLeft;
        private final boolean wet;

        private Trail(LivingEntity target, int ticksLeft, boolean wet) {
            this.target = target;
            this.ticksLeft = ticksLeft;
            this.wet = wet;
        }
    }

    private void trailTick(ServerPlayer player) {
        Trail trail = trails.get(player.getUUID());
        if (trail == null) return;
        LivingEntity body = trail.target;
        // A trail also ends when the body dies or leaves the caster's level.
        if (--trail.ticksLeft < 0 || !body.isAlive() || body.level() != player.level()) {
            trails.remove(player.getUUID());
            return;
        }
        // A faint wake only — no velocity written, so nothing is launched.
        Vec3 behind = waist(body).subtract(body.getDeltaMovement().scale(0.5));
        // Droplets sit half a tick's velocity behind the body's middle, so they follow its path.
        HydroFx.droplets(player.level(), behind, 5, 0.25, trail.wet);
    }
}
