package com.fensaro.awakened.content.regenerator;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.power.Ability;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Shared claw damage for the Regenerator ability set. */
public abstract class RegenAbility extends Ability {
    protected RegenAbility(String id, float staminaCost, int unlockLevel) {
        super(id, staminaCost, unlockLevel);
    }

    /** Deals player-attack damage from the player to the target. */
    protected static void clawHit(ServerPlayer player, LivingEntity target, float damage) {
        Dmg.hurt(target, player.level(), player.damageSources().playerAttack(player), damage);
        // Marked so the velocity change from the hit is sent to clients.
        target.hurtMarked = true;
    }
}
