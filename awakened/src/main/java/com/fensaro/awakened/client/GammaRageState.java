package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;

/**
 * Client-side rage per entity, as a 0..1 value, held in an {@link ExpiringEntityValues} so entries
 * that stop being updated drop out.
 */
public final class GammaRageState {
    private GammaRageState() {
    }

    /**
     * The new value replaces any earlier value for the same entity id.
     */
    public static void put(int entityId, float rage) {
        ENTRIES.put(entityId, rage);
    }

    public static void clear() {
        ENTRIES.clear();
    }

    /** entityId -> last received rage, 0..1. */
    private static final ExpiringEntityValues<Float> ENTRIES = new ExpiringEntityValues<>(30);

    public static void tick() {
        ENTRIES.tick();
    }

    /** An entity's tracked rage: 0 when unknown. */
    public static float trackedRage(int entityId) {
        // An absent or dropped entry reads as 0.
        Float rage = ENTRIES.get(entityId);
        return rage == null ? 0f : rage;
    }

    /** The local player's rage: the synced power resource while on gamma and above zero,
     * otherwise the tracked value. 0 with no player. */
    public static float localRage() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return 0f;
        }
        ClientPowerState ps = ClientPowerState.get();
        // On gamma, the synced resource wins. When it reads 0, the tracked value for the local
        // player is shown instead.
        if ("gamma".equals(ps.powerId())) {
            float synced = ps.resourceFraction();
            if (synced > 0f) {
                return synced;
            }
        }
        return trackedRage(mc.player.getId());
    }
}
