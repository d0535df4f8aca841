package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Tide Hook</b> — a grapple made of one continuous water stream. Aim at a block and you
 * surge toward it, with a short slow fall to land safely; aim at a living target and it is
 * held in the water at a distance ahead of you until you release, the grip runs out, or it dies.
 *
 * <p>While holding a target, secondary actions fling it or move the hold point farther or nearer.
 */
public final class TideHookAbility extends Ability {

    /**
     * Costs go through the base ability; the water draw is taken only once a target or a block has
     * been found, so a miss spends no water.
     */
    private static final float COST = 12f, WATER = 2f;
    private static final int UNLOCK = 7;
    /** Base aim range; scaled by mastery. */
    private static final double AIM_RANGE = 22.0;
    /** Closest, and base farthest, the grab will hold a target (blocks); the far end is scaled by mastery. */
    private static final double MIN_HOLD = 2.0, MAX_HOLD = 16.0;
    /**
     * Blocks added or removed from the hold distance per press, still clamped to MIN_HOLD and the
     * grab's maxHold.
     */
    private static final double HOLD_STEP = 1.5;
    /**
     * Grip length in ticks, about 5 seconds at 20 ticks per second.
     */
    private static final int MAX_TICKS = 100;
    /** Spring gain toward the hold point, its speed cap, and the surge speed toward a hooked block. */
    private static final double FOLLOW_GAIN = 0.85, FOLLOW_MAX_SPEED = 2.0, PULL_SPEED = 2.1;
    /** Fling on secondary. */
    private static final double THROW_SPEED = 2.2;
    private static final float THROW_DAMAGE = 5f;

    /** An active grab: the held entity, the current and maximum hold distance, and the ticks left. */
    private static final class Grab {
        private final LivingEntity target;
        private double holdDist;
        private final double maxHold;
        private int ticksLeft;

        private Grab(LivingEntity target, double holdDist, double maxHold, int ticksLeft) {
            this.target = target;
            this.holdDist = holdDist;
            this.maxHold = maxHold;
            this.ticksLeft = ticksLeft;
        }
    }

    private final Map<UUID, Grab> grabs = activeState();

    public TideHookAbility() {
        super("tide_hook", COST, UNLOCK);
    }

    /** The grab ends when the player changes dimension. */
    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    /** Uses the grip controls for holding, adjusting and flinging. */
    @Override
    public boolean usesGripControls() {
        return true;
    }

    /** Reports the fling damage and the aim range. */
    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(THROW_DAMAGE).range(AIM_RANGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // One grab per player: activating again while holding fails as busy.
        if (grabs.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        ServerLevel level = player.level();
        Vec3 hand = AimUtil.handPosition(player);
        double aim = MasteryScaling.scaled((float) AIM_RANGE, player);
        double maxHold = MasteryScaling.scaled((float) MAX_HOLD, player);

        // Aim at a living target the player may harm → grab & drag.
        LivingEntity targeted = AimUtil.aimedLivingEntity(player, aim,
                e -> Harm.allowed(player, e));
        if (targeted != null) {
            Hydro.Draw d = Hydro.draw(player, WATER, hand);
            if (!d.ok()) { failFeedback(player, d); return false; }
            // Eye-to-feet distance clamped into [MIN_HOLD, maxHold]; with maxHold 16, a target 20
            // away is held at 16 and one 1 away at 2.
            double start = Math.max(MIN_HOLD, Math.min(maxHold, player.getEyePosition().distanceTo(targeted.position())));
            grabs.put(player.getUUID(), new Grab(targeted, start, maxHold, MAX_TICKS));
            Fx.sound(level, player.position(), SoundEvents.FISHING_BOBBER_THROW, SoundSource.PLAYERS, 1f, 0.8f);
            return true;
        }

        // Aim at a block → surge the player toward it.
        HitResult hit = player.pick(aim, 1f, false);
        if (hit.getType() != HitResult.Type.BLOCK)
            return fail(player, "awakened.hydrokinetic.no_hook");
        Hydro.Draw d = Hydro.draw(player, WATER, hand);
        if (!d.ok()) { failFeedback(player, d); return false; }
        Vec3 to = hit.getLocation();
        Vec3 dir = to.subtract(player.getEyePosition()).normalize();
        // The extra 0.35 upward lifts the player off the ground; hurtMarked makes the server send
        // the new velocity to the client.
        player.setDeltaMovement(dir.x * PULL_SPEED, dir.y * PULL_SPEED + 0.35, dir.z * PULL_SPEED);
        player.hurtMarked = true;
        player.resetFallDistance();
        // Fall distance is reset and 60 ticks of slow falling cover the landing after the surge.
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false));
        stream(level, hand, to);
        Fx.sound(level, player.position(), SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.PLAYERS, 1f, 1.2f);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Grab g = grabs.get(player.getUUID());
        if (g == null) return;
        LivingEntity t = g.target;
        // A dead or removed target ends the grab; the feat pays only if this player counts as its
        // defeater.
        if (!t.isAlive() || t.isRemoved()) {
            if (Foes.defeatedBy(t, player))
                QuestSystem.feat(player, "hydro_drown_hold");
            grabs.remove(player.getUUID());
            return;
        }
        ServerLevel level = player.level();
        // Spring the target toward the held point ahead of the player.
        Vec3 hold = player.getEyePosition().add(player.getLookAngle().scale(g.holdDist));
        Vec3 center = t.position().add(0, t.getBbHeight() * 0.5, 0);
        Vec3 to = hold.subtract(center);
        double dist = to.length();
        // Speed is min(dist × 0.85, 2.0), so 1 block off gives 0.85 blocks/tick and 4 blocks off
        // is capped at 2.0. Under 0.05 the target stops instead of normalizing a near-zero vector.
        Vec3 desired = dist < 0.05 ? Vec3.ZERO : to.normalize().scale(Math.min(dist * FOLLOW_GAIN, FOLLOW_MAX_SPEED));
        // Overwrites the target's own motion every tick; the fall-distance reset keeps a held drop
        // from counting as falling.
        t.setDeltaMovement(desired);
        t.hurtMarked = true;
        t.resetFallDistance();
        // Drowning grip: weakened and heavily slowed while held.
        t.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 2, false, false));
        t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 8, 1, false, false));
        stream(level, AimUtil.handPosition(player), center);
        // Ticks elapsed since the grab began, which drives the ring rotation.
        waterShackle(level, center, MAX_TICKS - g.ticksLeft);
        // The grab ends once ticksLeft reaches zero.
        g.ticksLeft--;
        if (g.ticksLeft <= 0) drop(player);
    }

    @Override
    public void onRelease(ServerPlayer player) {
        drop(player);
    }

    /** Action 0 flings the held target; 1 and 2 move it farther or nearer (ignored if nothing's held). */
    @Override
    public void onSecondaryAction(ServerPlayer player, int action) {
        if (!grabs.containsKey(player.getUUID())) return;
        switch (action) {
            case 0 -> fling(player);
            case 1 -> adjustHold(player, +HOLD_STEP);
            case 2 -> adjustHold(player, -HOLD_STEP);
            default -> { }
        }
    }

    private void drop(ServerPlayer player) {
        Grab g = grabs.remove(player.getUUID());
        // The splash plays only if the released target is still alive.
        if (g != null && g.target.isAlive()) {
            Fx.sound(player.level(), player.position(), SoundEvents.PLAYER_SPLASH, SoundSource.PLAYERS, 0.5f, 0.8f);
        }
    }

    /** Moves the hold distance by {@code delta}, within the minimum and the mastery-scaled maximum. */
    private void adjustHold(ServerPlayer player, double delta) {
        Grab g = grabs.get(player.getUUID());
        // With maxHold 16, a hold of 15 moved out by 1.5 stops at 16.
        if (g != null) g.holdDist = Math.max(MIN_HOLD, Math.min(g.maxHold, g.holdDist + delta));
    }

    /** Three rings of water and bubbles around the held target, the bubble ring turning the other way. */
    private static void waterShackle(ServerLevel level, Vec3 center, int age) {
        double rot = age * 0.4;
        Vec3 u = new Vec3(1, 0, 0), v = new Vec3(0, 0, 1);
        Fx.ring(level, ParticleTypes.FALLING_WATER, center, u, v, 0.55, 9, rot);
        Fx.ring(level, Hydro.WATER_DUST, center, u, v, 0.5, 9, rot);
        Fx.ring(level, ParticleTypes.BUBBLE, center, u, v, 0.45, 6, -rot * 0.7);
    }

    /** Hurls the held target along the look direction. */
    private void fling(ServerPlayer player) {
        // Removing the grab first ends the hold whether or not the fling goes through.
        Grab g = grabs.remove(player.getUUID());
        if (g == null || !g.target.isAlive()) return;
        LivingEntity t = g.target;
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        // The extra 0.2 upward keeps the thrown target off the ground.
        t.setDeltaMovement(look.x * THROW_SPEED, look.y * THROW_SPEED + 0.2, look.z * THROW_SPEED);
        t.hurtMarked = true;
        Dmg.hurt(t, level, Dmg.by(player, DamageTypes.DROWN), MasteryScaling.scaledDamage(THROW_DAMAGE, player, balanceKey()));
        Fx.burst(level, ParticleTypes.SPLASH, t.position().add(0, t.getBbHeight() * 0.5, 0), 30, 0.5, 0.2);
        Fx.sound(level, player.position(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.8f, 0.7f);
        MasterySystem.award(player, MasteryReason.HIT, t);
    }

    private void failFeedback(ServerPlayer p, Hydro.Draw d) {
        if (d.source() == Hydro.Source.NETHER) HydroFeedback.nether(p);
        else HydroFeedback.dry(p);
    }

    private static void stream(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        // About three points per block, never fewer than 4: a 10-block stream gives 30 steps and
        // 31 points, both ends included.
        int steps = Math.max(4, (int) (delta.length() * 3));
        for (int i = 0; i <= steps; i++)
            Hydro.water(level, from.add(delta.scale((double) i / steps)), 1, 0.03);
    }
}
