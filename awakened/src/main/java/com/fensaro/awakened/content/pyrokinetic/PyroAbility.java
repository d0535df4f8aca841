package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.power.Ability;

import net.minecraft.server.level.ServerPlayer;

/**
 * Base of the single-strike pyrokinetic abilities: no fire can be called up underwater, and each subclass plays its
 * own animation from {@link #perform}.
 */
public abstract class PyroAbility extends Ability {
    protected PyroAbility(String id, float staminaCost, int unlockLevel) {
        super(id, staminaCost, unlockLevel);
    }

    @Override
    public final boolean activate(ServerPlayer player) {
        if (player.isUnderWater()) {
            return fail(player, "awakened.pyrokinetic.underwater");
        }
        return perform(player);
    }

    /** The ability's effect; false (usually through {@code fail}) when nothing happened. */
    protected abstract boolean perform(ServerPlayer player);

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null;
    }
}
