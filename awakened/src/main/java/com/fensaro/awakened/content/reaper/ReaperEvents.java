package com.fensaro.awakened.content.reaper;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Game-bus hooks for the Reaper: the haunting and death-mark clocks and the marked-foe damage bonus. */
public final class ReaperEvents {
    private ReaperEvents() {}

    public static void register(IEventBus bus) {
        bus.addListener(ReaperEvents::onServerTick);
        bus.addListener(ReaperEvents::onIncomingDamage);
        bus.addListener(ReaperEvents::onServerStopped);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        HauntControl.tickAll(event.getServer());
        DeathMarkControl.tickAll(event.getServer());
    }

    /** A death-marked foe takes more from the Reaper who marked it. */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (DeathMarkControl.markedBy(event.getEntity(), event.getSource().getEntity())) {
            event.setAmount(event.getAmount() * DeathMarkControl.DAMAGE_MULT);
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        DeathMarkControl.clearAll();
    }
}
