package com.fensaro.awakened.content.command.vocab.trigger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Live for a short window right after the caster has killed something.
 */
public final class AfterIKillTrigger extends RecentEventTrigger {
    /**
     * 80 ticks is four seconds at the standard 20 ticks per second.
     */
    private static final int WINDOW_TICKS = 80;

    public AfterIKillTrigger() {
        super(WINDOW_TICKS);
    }

    @Override public String id() { return "after_i_kill"; }
    @Override public int unlockLevel() { return 6; }

    /**
     * Each kill overwrites the stamp, so the window restarts from the latest kill.
     */
    @Override public void onCasterKill(ServerPlayer caster, LivingEntity victim) {
        mark(caster);
    }
}
