/*
 * Live while CommandSupport.night reports night for the caster's level. The same test runs on
 * server and client, so both sides agree on it.
 */
package com.fensaro.awakened.content.command.vocab.trigger;

import com.fensaro.awakened.content.command.CommandSupport;
import com.fensaro.awakened.content.command.vocab.Trigger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** True at night. */
public final class AtNightTrigger implements Trigger {
    @Override public String id() { return "at_night"; }
    @Override public int unlockLevel() { return 6; }

    @Override public boolean live(ServerPlayer caster) {
        return CommandSupport.night(caster.level());
    }

    @Override public boolean liveOnClient(Player caster) {
        return CommandSupport.night(caster.level());
    }
}
