/*
 * Builds a one-entry NeoForge config spec holding the Trials on/off switch, and offers a reader
 * that returns the default until that spec is loaded.
 */
package com.fensaro.awakened.core.quest;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The single feature flag for Trials. Defaults to <em>on</em>.
 */
public final class TrialConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final boolean DEFAULT_ENABLED = true;

    public static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Players can do Trials.")
            .define("trials.enabled", DEFAULT_ENABLED);

    public static final ModConfigSpec SPEC = BUILDER.build();

    private TrialConfig() {}

    /**
     * Read defensively: before the config is loaded, the default applies.
     */
    public static boolean enabled() {
        // Guarding the read this way means callers during early startup get true instead of
        // reading an entry whose spec is not loaded yet.
        return SPEC.isLoaded() ? ENABLED.get() : DEFAULT_ENABLED;
    }
}
