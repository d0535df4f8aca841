package com.fensaro.awakened.core.compat;

import net.neoforged.fml.ModList;

/**
 * Better Combat compatibility.
 */
public final class BetterCombatCompat {

    public static final String MOD_ID = "bettercombat";

    private BetterCombatCompat() {}

    /**
     * Null until the mod list has been read; after that it holds the answer for the rest of the
     * run.
     */
    private static Boolean loaded;

    /**
     * Whether Better Combat is loaded; the answer is cached once the mod list
     * is available.
     */
    public static boolean ownsSwing() {
        if (loaded == null) {
            ModList mods = ModList.get();
            if (mods == null) return false; // mod list not available yet: answer false without caching
            loaded = mods.isLoaded(MOD_ID);
        }
        return loaded;
    }
}
