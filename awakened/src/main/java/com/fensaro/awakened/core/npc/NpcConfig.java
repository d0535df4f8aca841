/*
 * Defines the common config for powered NPC encounters: spawn rolls, spacing, mastery cap, per-kit
 * spawn weights and kill rewards. Every value is defined on one shared builder in field order, and
 * SPEC is built only after all of them. The static getters read through orDefault, so they return
 * the hardcoded defaults until the spec is loaded. catalystChance combines three values with
 * CatalystConfig's drop multiplier. weight checks ServerRules first, then the per-kit overrides
 * parsed from the kit weight list, then the kit's own weight.
 */
package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.core.CatalystConfig;
import com.fensaro.awakened.core.ConfigOverrides;
import com.fensaro.awakened.core.rules.ServerRules;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Common config for powered NPCs as extra random encounters. */
public final class NpcConfig {

    private NpcConfig() {
    }

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Each default feeds both the spec definition and the fallback returned before load, so
     * changing one keeps both in step.
     */
    private static final boolean DEFAULT_ENABLED = true;

    private static final int DEFAULT_INTERVAL = 1200;

    private static final double DEFAULT_CHANCE = 0.12;

    private static final int DEFAULT_RADIUS = 96;

    private static final int DEFAULT_MIN_DISTANCE = 48;

    private static final int DEFAULT_MAX_DISTANCE = 80;

    private static final int DEFAULT_MAX_MASTERY = 15;

    public static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Powered NPCs spawn on their own.")
            .define("npcs.enabled", DEFAULT_ENABLED);

    /**
     * The range allows 20 to 72000 ticks, which is one second up to one hour (72000 / 20 = 3600
     * seconds).
     */
    public static final ModConfigSpec.IntValue INTERVAL_TICKS = BUILDER
            .comment("Ticks between spawn rolls for each player (20 = 1 second).")
            .defineInRange("npcs.intervalTicks", DEFAULT_INTERVAL, 20, 72000);

    public static final ModConfigSpec.DoubleValue CHANCE = BUILDER
            .comment("Chance a roll spawns an NPC.")
            .defineInRange("npcs.chance", DEFAULT_CHANCE, 0.0, 1.0);

    public static final ModConfigSpec.IntValue RADIUS = BUILDER
            .comment("No roll while a powered NPC is within this many blocks.")
            .defineInRange("npcs.radius", DEFAULT_RADIUS, 0, 512);

    public static final ModConfigSpec.IntValue MIN_DISTANCE = BUILDER
            .comment("Closest an NPC spawns to the player, in blocks.")
            .defineInRange("npcs.minDistance", DEFAULT_MIN_DISTANCE, 16, 128);

    /**
     * This range is checked on its own and not against MIN_DISTANCE, so a file can set it lower;
     * maxDistance() corrects that case.
     */
    public static final ModConfigSpec.IntValue MAX_DISTANCE = BUILDER
            .comment("Farthest an NPC spawns from the player, in blocks.")
            .defineInRange("npcs.maxDistance", DEFAULT_MAX_DISTANCE, 16, 128);

    public static final ModConfigSpec.IntValue MAX_MASTERY = BUILDER
            .comment("Highest mastery an NPC can have.")
            .defineInRange("npcs.maxMastery", DEFAULT_MAX_MASTERY, 3, 100);

    // Unlisted kits weigh 1, 0 disables one, on top of a power being off.
    public static final ModConfigSpec.ConfigValue<List<? extends String>> KIT_WEIGHTS = BUILDER
            .comment("Spawn weights per NPC, e.g. \"pyrokinetic_npc=2\". Unlisted = 1, 0 = never.")
            .defineListAllowEmpty("npcs.kitWeights", List.of(), () -> "pyrokinetic_npc=1", o -> o instanceof String s && s.contains("="));

    private static final double DEFAULT_CATALYST_CHANCE = 0.02;

    private static final double DEFAULT_CATALYST_PER_MASTERY = 0.01;

    private static final double DEFAULT_CATALYST_MAX = 0.12;

    private static final double DEFAULT_REWARD_MULTIPLIER = 1.0;

    public static final ModConfigSpec.DoubleValue CATALYST_CHANCE = BUILDER
            .comment("Chance a mastery 3 NPC drops a Catalyst.")
            .defineInRange("npcs.rewards.catalystChance", DEFAULT_CATALYST_CHANCE, 0.0, 1.0);

    public static final ModConfigSpec.DoubleValue CATALYST_PER_MASTERY = BUILDER
            .comment("Extra Catalyst chance per mastery level above 3.")
            .defineInRange("npcs.rewards.catalystChancePerMastery", DEFAULT_CATALYST_PER_MASTERY, 0.0, 1.0);

    public static final ModConfigSpec.DoubleValue CATALYST_MAX = BUILDER
            .comment("Highest Catalyst chance.")
            .defineInRange("npcs.rewards.catalystChanceMax", DEFAULT_CATALYST_MAX, 0.0, 1.0);

    public static final ModConfigSpec.DoubleValue MASTERY_MULTIPLIER = BUILDER
            .comment("Multiplier on the bonus mastery for killing an NPC.")
            .defineInRange("npcs.rewards.masteryMultiplier", DEFAULT_REWARD_MULTIPLIER, 0.0, 100.0);

    public static final ModConfigSpec.DoubleValue XP_MULTIPLIER = BUILDER
            .comment("Multiplier on the bonus character XP for killing an NPC.")
            .defineInRange("npcs.rewards.xpMultiplier", DEFAULT_REWARD_MULTIPLIER, 0.0, 100.0);

    /**
     * Static fields initialise top to bottom, so every define above is already on the builder
     * here; a define placed after this line would not be part of SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    public static boolean enabled() {
        return orDefault(ENABLED, DEFAULT_ENABLED);
    }

    public static int intervalTicks() {
        return orDefault(INTERVAL_TICKS, DEFAULT_INTERVAL);
    }

    public static double chance() {
        return orDefault(CHANCE, DEFAULT_CHANCE);
    }

    public static int radius() {
        return orDefault(RADIUS, DEFAULT_RADIUS);
    }

    public static int minDistance() {
        return orDefault(MIN_DISTANCE, DEFAULT_MIN_DISTANCE);
    }

    public static int maxDistance() {
        // Never below minDistance. For example, min 64 and max 48 return 64, which collapses the
        // spawn band to a single distance.
        return Math.max(minDistance(), orDefault(MAX_DISTANCE, DEFAULT_MAX_DISTANCE));
    }

    public static int maxMastery() {
        return orDefault(MAX_MASTERY, DEFAULT_MAX_MASTERY);
    }

    /** Catalyst chance of a mastery 3 NPC scaled to {@code mastery}, capped, then multiplied by the rate. */
    public static double catalystChance(int mastery) {
        double base = orDefault(CATALYST_CHANCE, DEFAULT_CATALYST_CHANCE);
        double step = orDefault(CATALYST_PER_MASTERY, DEFAULT_CATALYST_PER_MASTERY);
        double cap = orDefault(CATALYST_MAX, DEFAULT_CATALYST_MAX);
        // Mastery below 3 adds nothing, because Math.max clamps the level difference to 0. With
        // defaults, mastery 10 gives 0.02 + 0.01 * 7 = 0.09, and mastery 15 gives 0.14, which is
        // capped to 0.12. The drop multiplier is applied after the cap, so the result can exceed
        // CATALYST_MAX.
        return Math.min(cap, base + step * Math.max(0, mastery - 3)) * CatalystConfig.dropMultiplier();
    }

    public static double masteryMultiplier() {
        return orDefault(MASTERY_MULTIPLIER, DEFAULT_REWARD_MULTIPLIER);
    }

    public static double xpMultiplier() {
        return orDefault(XP_MULTIPLIER, DEFAULT_REWARD_MULTIPLIER);
    }

    /**
     * Parses kit weight entries with Double::parseDouble; weight() looks an entry up by kit id,
     * with the kit's own spawnWeight as fallback.
     */
    private static final ConfigOverrides<Double> WEIGHTS =
            new ConfigOverrides<>("npcs.kitWeights", KIT_WEIGHTS::get, Double::parseDouble);

    /** Spawn weight a kit's rolls are weighed with, 0 disables it. */
    public static double weight(NpcKit kit) {
        // A power disabled by server rules zeroes the kit regardless of any configured weight.
        if (ServerRules.powerDisabled(kit.powerId()))
            return 0.0;
        double fallback = kit.spawnWeight();
        // Negative configured weights clamp to 0. The overrides are read only once the spec is
        // loaded, like every other getter here.
        return Math.max(0.0, SPEC.isLoaded() ? WEIGHTS.get(kit.id(), fallback) : fallback);
    }

    private static <T> T orDefault(ModConfigSpec.ConfigValue<T> value, T fallback) {
        // Before the spec loads, get() is never called and the fallback is returned instead.
        return SPEC.isLoaded() ? value.get() : fallback;
    }
}
