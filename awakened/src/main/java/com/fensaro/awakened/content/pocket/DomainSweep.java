package com.fensaro.awakened.content.pocket;

import net.minecraft.world.entity.Display;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Removes domain display panels that were saved with the world but no longer
 * belong to an active dome.
 */
public final class DomainSweep {

    private DomainSweep() {}

    private static final String TAG = "awakened_domain";

    public static void register(IEventBus gameBus) {
        gameBus.addListener(DomainSweep::onJoin);
    }

    /**
     * Domain panels can be persisted and come back on load. When one is loaded
     * from disk, keep it only if it is near an active dome; otherwise discard it.
     */
    private static void onJoin(EntityJoinLevelEvent event) {
        // Only tagged block displays loaded from disk on the server are checked. Panels spawned
        // during play pass untouched.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()
                || !(event.getEntity() instanceof Display.BlockDisplay panel)
                || !panel.getTags().contains(TAG)) {
            return;
        }
        // Checked per dimension, so a dome in another dimension never keeps a panel here.
        if (!DomainManager.isNearActiveDome(event.getLevel().dimension(), panel.position())) {
            panel.discard();
        }
    }

}
