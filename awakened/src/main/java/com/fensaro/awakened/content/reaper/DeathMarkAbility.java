/*
 * Activates the death mark. It aims softly from the caster, marks the chosen living target through
 * DeathMarkControl, plays the cast effect on that target and awards HIT mastery.
 */
package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * {@code MARK} (cost 22, soft aim): places a mark on the aimed foe via {@link DeathMarkControl}. Fails when nothing
 * harmable is aimed at.
 */
public final class DeathMarkAbility extends Ability {
    private static final float COST = 22f;
    private static final int UNLOCK = 10;
    private static final double ACQUIRE_RANGE = 16.0;

    public DeathMarkAbility() {
        super("death_mark", COST, UNLOCK);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // The filter rejects the caster and anything Harm.allowed refuses, so neither can be
        // picked as the target.
        LivingEntity target = AimUtil.aimedLivingSoft(player, ACQUIRE_RANGE, 12.0,
                e -> e != player && Harm.allowed(player, e));
        // With no target the method returns through fail with this message key, before any mark,
        // effect or mastery award happens.
        if (target == null) return fail(player, "awakened.reaper.mark_no_target");

        DeathMarkControl.mark(player, target);

        // the cast effect, centred on the marked target
        ReaperFx.deathMarkCast(player.level(),
                target.position().add(0, target.getBbHeight() * 0.6, 0), target.getYRot());

        // Mastery is awarded only after a successful mark, and the marked target is passed along
        // with it.
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }
}
