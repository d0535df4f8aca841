/*
 * Hides players whose entity id was marked hidden, or who ride a StoneMechEntity, by cancelling
 * their render. The marked ids live in a concurrent set that set and isHidden share.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.earth.StoneMechEntity;

public final class MeldHidden {

    private MeldHidden() {}

    private static final java.util.Set<Integer> HIDDEN =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static void register(net.neoforged.bus.api.IEventBus gameBus) {
        gameBus.addListener(MeldHidden::onRenderPlayer);
    }

    /**
     * Adding an id twice or removing an absent one changes nothing.
     */
    public static void set(int entityId, boolean hidden) {
        if (hidden) HIDDEN.add(entityId);
        else HIDDEN.remove(entityId);
    }

    public static boolean isHidden(int entityId) { return HIDDEN.contains(entityId); }

    public static boolean shouldHide(net.minecraft.world.entity.Entity entity) {
        return isHidden(entity.getId())
                || entity.getVehicle() instanceof StoneMechEntity;
    }

    private static void onRenderPlayer(
            net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre event) {
        if (shouldHide(event.getEntity())) event.setCanceled(true);
    }
}
