/*
 * Live when the caster is sprinting or its immediate vehicle reports sprinting. The same test runs
 * on server and client.
 */
package com.fensaro.awakened.content.command.vocab.trigger;

import com.fensaro.awakened.content.command.vocab.Trigger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** The caster is sprinting — or rides a mount that is sprinting. */
public final class WhileSprintingTrigger implements Trigger {
    @Override public String id() { return "while_sprinting"; }
    @Override public int unlockLevel() { return 1; }

    @Override public boolean live(ServerPlayer caster) {
        return sprinting(caster);
    }

    @Override public boolean liveOnClient(Player caster) {
        return sprinting(caster);
    }

    private static boolean sprinting(Player caster) {
        // Only the direct vehicle is checked, not the root of a stack. A null vehicle leaves the
        // caster's own sprint flag to decide.
        Entity mount = caster.getVehicle();
        return caster.isSprinting() || (mount != null && mount.isSprinting());
    }
}
