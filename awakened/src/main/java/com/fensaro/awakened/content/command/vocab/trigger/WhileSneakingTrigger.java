/*
 * Live while the caster holds the sneak key, tested identically on server and client. The trigger
 * declares the SNEAKING posture.
 */
package com.fensaro.awakened.content.command.vocab.trigger;

import com.fensaro.awakened.content.command.vocab.Posture;
import com.fensaro.awakened.content.command.vocab.Trigger;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** The caster is sneaking. */
public final class WhileSneakingTrigger implements Trigger {
    @Override public String id() { return "while_sneaking"; }
    @Override public int unlockLevel() { return 0; }

    @Override public boolean live(ServerPlayer caster) {
        return caster.isShiftKeyDown();
    }

    @Override public boolean liveOnClient(Player caster) {
        return caster.isShiftKeyDown();
    }

    /**
     * This is the posture WhatIRideTarget.clash looks for when it reports SNEAK_DISMOUNTS.
     */
    @Override public Set<Posture> postures() {
        return Set.of(Posture.SNEAKING);
    }
}
