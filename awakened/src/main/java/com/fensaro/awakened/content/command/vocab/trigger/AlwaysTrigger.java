/*
 * A trigger that is live for every caster at every check from level 0. It overrides no client
 * check, so liveOnClient comes from the Trigger default.
 */
package com.fensaro.awakened.content.command.vocab.trigger;

import com.fensaro.awakened.content.command.vocab.Trigger;

import net.minecraft.server.level.ServerPlayer;

/** Always live. */
public final class AlwaysTrigger implements Trigger {
    @Override public String id() { return "always"; }
    @Override public int unlockLevel() { return 0; }

    @Override public boolean live(ServerPlayer caster) {
        return true;
    }
}
