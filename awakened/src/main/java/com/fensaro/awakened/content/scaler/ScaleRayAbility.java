package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Scale Ray — aim at a living target and fire a beam that resizes it. The primary
 * press fires in one direction for free; the secondary action fires the opposite
 * direction, costs stamina and respects {@link Harm} team safety. Bosses are immune.
 * Effect duration scales with mastery; the effects themselves live in {@link RayEffects}.
 */
public final class ScaleRayAbility extends Ability {
    /**
     * Unlock requirement, passed to the base Ability alongside COST.
     */
    private static final int UNLOCK = 9;
    private static final float COST = 20f;
    private static final double RANGE = 24;
    /** Base effect duration, scaled by mastery at cast time. */
    private static final int BASE_DURATION_TICKS = 300;
    private static final int BEAM_LIFETIME = 6;
    private static final double BEAM_WIDTH = 0.14;

    public ScaleRayAbility() {
        super("scale_ray", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().durationTicks(BASE_DURATION_TICKS).build();
    }

    /** Primary fire: positive direction, free and without a team check. */
    @Override public boolean activate(ServerPlayer player) { return shoot(player, +1, false); }
    @Override public boolean usesSneakActivate() { return true; }
    /** Secondary action 3 fires the negative direction, paying stamina. */
    @Override public void onSecondaryAction(ServerPlayer player, int action) { if (action == AbilityActionPayload.SNEAK_ACTIVATE) shoot(player, -1, true); }
    /** The beam is the feedback — no activation animation. */
    @Override public String activationAnimation(ServerPlayer player) { return null; }

    /** Ticks the ray's lingering effects. */
    @Override
    public void serverTick(ServerPlayer player) {
        RayEffects.tick(player);
    }

    /**
     * Fires the beam at the aimed target. Bosses are refused, the negative direction is
     * team-checked, and {@code selfCharge} shots must afford and then pay the stamina cost.
     * Applies the effects via {@link RayEffects#apply}, then plays the beam FX and awards mastery.
     */
    private boolean shoot(ServerPlayer user, int direction, boolean selfCharge) {
        LivingEntity target = AimUtil.aimedLivingEntity(user, RANGE);
        if (target == null) return fail(user, "awakened.scaler.no_target");
        if (RayEffects.isBoss(target)) return fail(user, "awakened.scaler.boss_immune");
        // Only negative shots are team-checked. Positive shots can land on anyone except bosses.
        if (direction < 0 && !Harm.allowed(user, target)) return fail(user, "awakened.feedback.teammate");
        PowerData data = PowerService.data(user);
        // Affordability is checked before the effect, but stamina is paid only after
        // RayEffects.apply succeeds. A refused shot therefore costs nothing.
        if (selfCharge && !StaminaSystem.canAfford(data, COST)) return fail(user, "awakened.scaler.tired");
        // The mastery-scaled base of 300 ticks is rounded to whole ticks before it reaches
        // RayEffects.
        int duration = Math.round(MasteryScaling.scaled(BASE_DURATION_TICKS, user));
        String blocked = RayEffects.apply(user, target, direction, duration); // null on success, else a refusal key
        if (blocked != null) return fail(user, blocked);
        // Players with infinite stamina skip both the deduction and the last-spend timestamp.
        if (selfCharge && !data.infiniteStamina()) {
            data.setStamina(data.stamina() - COST);
            data.setLastSpendTime(user.level().getGameTime());
        }

        ServerLevel level = user.level();
        Vec3 from = AimUtil.handPosition(user);
        // The beam ends at 55% of the target's height, e.g. a 1.8-tall target is hit 0.99 above
        // its feet.
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.55, 0);
        Vfx.beam(level, from, to, BEAM_WIDTH, ScalerFx.MINT, BEAM_LIFETIME);
        // Ring radius grows with target width: 0.6 + 0.6 * 0.8 = 1.08 for a 0.6-wide target.
        Vfx.ring(level, target.position().add(0, 0.1, 0), 0.6 + target.getBbWidth() * 0.8,
                direction > 0 ? ScalerFx.MINT : ScalerFx.PALE, 10);
        Fx.burst(level, ParticleTypes.CRIT, to, 10, target.getBbWidth() * 0.5, 0.08);
        // Pitch tells the directions apart: low (0.6) for positive, high (1.6) for negative.
        Fx.sound(level, target.position(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 0.9f,
                direction > 0 ? 0.6f : 1.6f);
        PowerService.playAnimation(user, "scaler_ray");
        MasterySystem.award(user, MasteryReason.HIT, target);
        return true;
    }

    /** Clears the effects this caster applied. */
    @Override
    public void clearPlayer(ServerPlayer player) {
        // Effects this caster applied are cleared before the base class clears its own state.
        RayEffects.clearCaster(player);
        super.clearPlayer(player);
    }
}
