/*
 * Defines the Catalyst's NeoForge config spec: a global XP cost, a cooldown, a progress-banking
 * flag, and five tiers that each register a pick count and XP cost under "catalyst.<id>." keys.
 * Every getter returns the coded default until the spec has loaded, then the configured value.
 * Static fields initialise in textual order, so the tier fields register their entries on the
 * shared builder before SPEC is built.
 */
package com.fensaro.awakened.core;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Tunables for the Catalyst: a global XP cost, a cooldown and progress banking, plus each
 * tier's pick count and XP cost.
 */
public final class CatalystConfig {

    /**
     * Shared by every define call, including those in each Tier constructor; all of them must run
     * before SPEC is built.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    private static final int DEFAULT_XP_COST = 0;

    private static final int DEFAULT_COOLDOWN_SECONDS = 0;

    private static final boolean DEFAULT_BANK_PROGRESS = true;

    public static final ModConfigSpec.IntValue XP_COST = BUILDER
            .comment("Experience levels the Catalyst costs to use, on top of the item. 0 = free.")
            .defineInRange("catalyst.xpCost", DEFAULT_XP_COST, 0, 1000);

    public static final ModConfigSpec.IntValue COOLDOWN_SECONDS = BUILDER
            .comment("Minimum seconds between two Catalyst uses by the same player, in world time. 0 = no cooldown.")
            .defineInRange("catalyst.cooldownSeconds", DEFAULT_COOLDOWN_SECONDS, 0, 86400);

    public static final ModConfigSpec.BooleanValue BANK_PROGRESS = BUILDER
            .comment("Keep a power's mastery and quest progress when you change power, so returning to it resumes where you left off.")
            .define("catalyst.bankProgress", DEFAULT_BANK_PROGRESS);

    /**
     * Constructing a tier registers two entries, e.g. "catalyst.focused.picks" (default 12, range
     * 1 to 256) and "catalyst.focused.xpCost" (default 0).
     */
    public static final Tier FOCUSED = new Tier("focused", 12, 0);

    public static final Tier HONED = new Tier("honed", 8, 0);

    public static final Tier REFINED = new Tier("refined", 5, 0);

    public static final Tier PRECISE = new Tier("precise", 3, 0);

    public static final Tier PERFECT = new Tier("perfect", 1, 0);

    /** One tier's knobs, with its shipped defaults for use before the config loads. */
    public static final class Tier {

        private final ModConfigSpec.IntValue picks;

        private final ModConfigSpec.IntValue xpCost;

        private final int defaultPicks;

        private final int defaultXpCost;

        /**
         * The raw defaults are kept because the IntValues cannot be read before the spec loads.
         */
        private Tier(String id, int picks, int xpCost) {
            this.defaultPicks = picks;
            this.defaultXpCost = xpCost;
            this.picks = BUILDER
                    .comment("How many powers the " + id + " catalyst makes you select. The roll is even among them, so the odds of any one power are 1 in N.")
                    .defineInRange("catalyst." + id + ".picks", picks, 1, 256);
            this.xpCost = BUILDER
                    .comment("Experience levels the " + id + " catalyst costs to use, on top of the item itself. 0 = free, which is the default.")
                    .defineInRange("catalyst." + id + ".xpCost", xpCost, 0, 1000);
        }

        public int picks() {
            return orDefault(picks, defaultPicks);
        }

        public int xpCost() {
            return orDefault(xpCost, defaultXpCost);
        }
    }

    /**
     * Must stay below every define, the tier fields included, so that the built spec contains all
     * of them.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private CatalystConfig() {
    }

    public static int xpCost() {
        return orDefault(XP_COST, DEFAULT_XP_COST);
    }

    public static int cooldownSeconds() {
        return orDefault(COOLDOWN_SECONDS, DEFAULT_COOLDOWN_SECONDS);
    }

    public static boolean bankProgress() {
        return orDefault(BANK_PROGRESS, DEFAULT_BANK_PROGRESS);
    }

    /**
     * Sets the rule and saves it. Returns <em>false</em> when there is no config to change
     * yet, because the spec has not loaded.
     */
    public static boolean setBankProgress(boolean value) {
        // Before loading there is no backing value, so nothing is set or saved.
        if (!SPEC.isLoaded()) {
            return false;
        }
        BANK_PROGRESS.set(value);
        // set changes the value in memory; save then writes it to the config file.
        BANK_PROGRESS.save();
        return true;
    }

    /** What a value was before the file loaded: the shipped default, never absence. */
    private static <T> T orDefault(ModConfigSpec.ConfigValue<T> value, T fallback) {
        // Until the spec loads, each getter gets its fallback, e.g. picks() on PERFECT gives 1
        // even before the config file is read.
        return SPEC.isLoaded() ? value.get() : fallback;
    }
}
