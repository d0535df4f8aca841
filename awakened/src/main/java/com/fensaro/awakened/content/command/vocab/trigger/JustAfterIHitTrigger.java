package com.fensaro.awakened.content.command.vocab.trigger;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Live for a short window right after the caster has struck something. */
public final class JustAfterIHitTrigger extends RecentEventTrigger {
    /**
     * 60 ticks is three seconds at 20 ticks per second.
     */
    private static final int WINDOW_TICKS = 60;

    public JustAfterIHitTrigger() {
        super(WINDOW_TICKS);
    }

    @Override public String id() { return "just_after_i_hit"; }
    @Override public int unlockLevel() { return 5; }

    /**
     * Every hit re-marks, so a string of hits keeps the window open.
     */
    @Override public void onCasterHit(ServerPlayer caster, LivingEntity victim) {
        mark(caster);
    }
}
