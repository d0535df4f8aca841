package com.fensaro.awakened.content.command.vocab.trigger;

import com.fensaro.awakened.content.command.vocab.Trigger;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Live for a fixed number of ticks after an event was marked for the caster, counted from the
 * game time of the mark.
 */
public abstract class RecentEventTrigger implements Trigger {
    /**
     * Game time of the newest mark per caster; older marks are overwritten.
     */
    private final Map<UUID, Long> last = new ConcurrentHashMap<>();
    private final int windowTicks;

    protected RecentEventTrigger(int windowTicks) {
        this.windowTicks = windowTicks;
    }

    protected final void mark(ServerPlayer caster) {
        last.put(caster.getUUID(), caster.level().getGameTime());
    }

    @Override public boolean live(ServerPlayer caster) {
        Long at = last.get(caster.getUUID());
        // A caster never marked is not live.
        if (at == null) return false;
        long since = caster.level().getGameTime() - at;
        // A negative gap reads as not live. The window is inclusive: marked at 100 with 60 ticks,
        // live through 160.
        return since >= 0 && since <= windowTicks;
    }

    /** Events are tracked on the server only. */
    @Override public boolean liveOnClient(Player caster) {
        return false;
    }

    /**
     * Drops the caster's stamp so an old mark cannot make the trigger live later.
     */
    @Override public void forget(UUID casterId) {
        last.remove(casterId);
    }

    @Override public void forgetAll() {
        last.clear();
    }
}
