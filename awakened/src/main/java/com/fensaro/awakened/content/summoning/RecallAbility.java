package com.fensaro.awakened.content.summoning;

import com.fensaro.awakened.core.net.AbilityActionPayload;
import com.fensaro.awakened.core.power.Ability;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/**
 * Recall the aimed-at minion, or the nearest one with nothing aimed; the secondary action recalls
 * every minion you have out. Fails when you have no minions.
 */
public final class RecallAbility extends Ability {

    /** Aim-recall reach (blocks). */
    private static final double AIM_RANGE = 32.0D;

    public RecallAbility() {
        super("recall", 0.0F, 0);
    }

    /** Tap: recall the minion you are aiming at; with nothing aimed, the nearest one. */
    @Override
    public boolean activate(final ServerPlayer player) {
        // An aimed minion wins; the nearest one is used only when nothing is aimed within 32
        // blocks.
        Mob target = MinionSupport.aimedMinion(player, AIM_RANGE);
        if (target == null) {
            target = MinionSupport.nearestMinion(player);
        }
        if (target == null) {
            return fail(player, "awakened.summon.no_minions");
        }
        // Cancel any pending summon effect before recalling.
        SummonFx.cancel(target);
        MinionSupport.recall(player, target);
        return true;
    }

    /** This ability uses sneak activation. */
    @Override
    public boolean usesSneakActivate() {
        return true;
    }

    /** Secondary action 3: recall every minion of yours at once. */
    @Override
    public void onSecondaryAction(final ServerPlayer player, final int action) {
        // Every other action code is ignored. With no minions the loop does nothing and sends no
        // failure message.
        if (action != AbilityActionPayload.SNEAK_ACTIVATE) {
            return;
        }
        for (final Mob m : MinionSupport.minionsOf(player)) {
            SummonFx.cancel(m); // cancel any pending summon effect before recalling
            MinionSupport.recall(player, m);
        }
    }
}
