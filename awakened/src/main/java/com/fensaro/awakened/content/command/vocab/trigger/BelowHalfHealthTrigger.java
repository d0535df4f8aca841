/*
 * Live while the caster's health is strictly below half its maximum, tested identically on server
 * and client.
 */
package com.fensaro.awakened.content.command.vocab.trigger;

import com.fensaro.awakened.content.command.vocab.Trigger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Desperation — below half health. */
public final class BelowHalfHealthTrigger implements Trigger {
    @Override public String id() { return "below_half_health"; }
    @Override public int unlockLevel() { return 7; }

    @Override public boolean live(ServerPlayer caster) {
        // The comparison is strict: at 10 of 20 health the trigger is not live, and at 9.5 it is.
        return caster.getHealth() < caster.getMaxHealth() * 0.5F;
    }

    @Override public boolean liveOnClient(Player caster) {
        return caster.getHealth() < caster.getMaxHealth() * 0.5F;
    }
}
