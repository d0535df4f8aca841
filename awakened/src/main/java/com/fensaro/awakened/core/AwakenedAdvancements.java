/*
 * Awards one of the mod's advancements to a player by completing its single criterion, looking the
 * advancement up through the player's server on every call rather than caching it.
 */
package com.fensaro.awakened.core;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Grants the mod's own advancements from code. Each of them has a single {@code awarded} criterion that nothing
 * triggers by itself, so anything that must earn one calls back in here.
 */
public final class AwakenedAdvancements {

    public static final String ROOT = "awakened/root";
    public static final String USE_ABILITY = "awakened/use_ability";
    public static final String UNLOCK_ABILITY = "awakened/unlock_ability";
    public static final String REROLL = "awakened/reroll";

    /**
     * Must match the criterion name declared in each advancement's definition, or grant completes
     * nothing.
     */
    private static final String CRITERION = "awarded";

    private AwakenedAdvancements() {
    }

    /**
     * Grants {@code path} to {@code player}. A no-op when the advancement is unknown or already earned, so it is safe to call on every occurrence rather than tracking a first time separately.
     */
    public static void grant(ServerPlayer player, String path) {
        MinecraftServer server = player.level().getServer();
        // Without a server there is no advancement manager to look the path up in, so nothing is
        // awarded.
        if (server == null) {
            return;
        }
        AdvancementHolder advancement = server.getAdvancements().get(AwId.of(path));
        // A path with no loaded advancement is skipped without a warning.
        if (advancement != null) {
            player.getAdvancements().award(advancement, CRITERION);
        }
    }
}
