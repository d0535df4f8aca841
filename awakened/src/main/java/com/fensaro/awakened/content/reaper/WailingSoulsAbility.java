package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Reaper — Wailing Souls. Picks a living target the player is looking at and haunts it
 * ({@link HauntControl}).
 */
public final class WailingSoulsAbility extends Ability {
    private static final float COST = 18f;
    private static final int UNLOCK = 7;

    /** Reach to find a host to haunt. */
    private static final double ACQUIRE_RANGE = 16.0;

    @Override
    public AbilityScaling scalingInfo() {
        // Marks this ability as damage-boosting, though the haunt itself does the damage.
        return AbilityScaling.of().boostsDamage().build();
    }

    public WailingSoulsAbility() {
        super("wailing_souls", COST, UNLOCK);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // Forgiving acquisition: a target slightly off the crosshair still counts
        // (see AimUtil.aimedLivingSoft).
        LivingEntity target = AimUtil.aimedLivingSoft(player, ACQUIRE_RANGE, 12.0,
                e -> e != player && Harm.allowed(player, e));
        // Fails with no cost of effects or mastery when no target is found.
        if (target == null) return fail(player, "awakened.reaper.haunt_no_target");

        // Hands the haunt to HauntControl along with this ability's balance key.
        HauntControl.haunt(player, target, balanceKey());

        // Cast effect at the target's upper body.
        ReaperFx.hauntCast(player.level(), target.position().add(0, target.getBbHeight() * 0.6, 0));
        // Credited once per successful cast.
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        // The animation name differs from the ability id.
        return "death_mark";
    }
}
