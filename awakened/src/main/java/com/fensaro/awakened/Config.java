/*
 * Builds a single ModConfigSpec from one static builder; Awakened registers it as the COMMON
 * config. Static fields initialise top to bottom, so each define call adds its key to the builder
 * before SPEC is built at the end; a value read before the loader loads the file does not yet hold
 * the file's value. The keys cover the awakening health threshold, old unique-power, stamina,
 * ability and terrain keys whose comments point to other files, Nuclear's overheat cooldown, block
 * breaking, boss behaviour, per-ability damage scales, teams and a login community message.
 * Dotted keys such as "bosses.damageCap" become nested sections in the file.
 */
package com.fensaro.awakened;

import com.fensaro.awakened.core.terrain.BlockBreaking;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
    /**
     * Shared by every define call below; its order decides the order keys appear in the file.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Valid range is 0.5 to 20.0 half-hearts, so the largest setting, 20, equals ten hearts.
     */
    public static final ModConfigSpec.DoubleValue AWAKEN_HEALTH_THRESHOLD = BUILDER
            .comment("Health at or below which a player awakens, in half-hearts (6 = 3 hearts).")
            .defineInRange("awakening.healthThreshold", 6.0, 0.5, 20.0);

    // Old settings that have moved to other config files.
    public static final ModConfigSpec.DoubleValue OLD_UNIQUE_POWERS_STALE_AFTER_DAYS = BUILDER
            .comment("Old setting, now in awakened-rules-server.toml.")
            .defineInRange("uniquePowers.staleAfterDays", 0.0, 0.0, 3650.0);

    /**
     * Whole numbers from 0 to 1000, default 1.
     */
    public static final ModConfigSpec.IntValue OLD_UNIQUE_POWERS_DEFAULT_LIMIT = BUILDER
            .comment("Old setting, now in awakened-rules-server.toml.")
            .defineInRange("uniquePowers.defaultLimit", 1, 0, 1000);

    /**
     * The list may be empty, which is the default. The supplier gives the template for a new
     * entry, and the validator accepts only strings containing "=", so "powerId=3" passes while
     * "powerId" or a number does not.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> OLD_UNIQUE_POWERS_LIMITS =
            BUILDER.comment("Old setting, now in awakened-rules-server.toml.")
            .defineListAllowEmpty(
                    "uniquePowers.limits",
                    List.of(),
                    () -> "powerId=1",
                    o -> o instanceof String s && s.contains("=")
            );

    /**
     * Must be at least 1.0, while the regen values below may be 0.0.
     */
    public static final ModConfigSpec.DoubleValue OLD_STAMINA_MAX = BUILDER
            .comment("Old setting, now in awakened-balance-server.toml.")
            .defineInRange("stamina.max", 100.0, 1.0, 10000.0);

    public static final ModConfigSpec.DoubleValue OLD_STAMINA_REGEN_PER_SECOND = BUILDER
            .comment("Old setting, now in awakened-balance-server.toml.")
            .defineInRange("stamina.regenPerSecond", 11.0, 0.0, 10000.0);

    public static final ModConfigSpec.DoubleValue OLD_STAMINA_REGEN_DELAY_SECONDS = BUILDER
            .comment("Old setting, now in awakened-balance-server.toml.")
            .defineInRange("stamina.regenDelaySeconds", 1.5, 0.0, 60.0);

    public static final ModConfigSpec.DoubleValue OLD_ABILITY_DAMAGE_MULTIPLIER = BUILDER
            .comment("Old setting, now in awakened-balance-server.toml.")
            .defineInRange("abilities.damageMultiplier", 1.0, 0.0, 100.0);

    public static final ModConfigSpec.DoubleValue OLD_ABILITY_STAMINA_MULTIPLIER = BUILDER
            .comment("Old setting, now in awakened-balance-server.toml.")
            .defineInRange("abilities.staminaMultiplier", 1.0, 0.0, 100.0);

    /**
     * A plain true/false key with no range, defaulting to true.
     */
    public static final ModConfigSpec.BooleanValue OLD_ADDITIVE_DAMAGE_STACKING = BUILDER
            .comment("Old setting, now in awakened-balance-server.toml.")
            .define("abilities.additiveDamageStacking", true);

    /**
     * Same list rules as the unique-power limits: empty allowed, and each entry must be a string
     * containing "=".
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> OLD_ABILITY_DAMAGE_OVERRIDES =
            BUILDER.comment("Old setting, now in awakened-balance-server.toml.")
            .defineListAllowEmpty(
                    "abilities.damageOverrides",
                    List.of(),
                    () -> "abilityKey=1.0",
                    o -> o instanceof String s && s.contains("=")
            );

    /**
     * Validated exactly like the damage overrides, with "abilityKey=1.0" as the template for a new
     * entry.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> OLD_ABILITY_STAMINA_OVERRIDES =
            BUILDER.comment("Old setting, now in awakened-balance-server.toml.")
            .defineListAllowEmpty(
                    "abilities.staminaOverrides",
                    List.of(),
                    () -> "abilityKey=1.0",
                    o -> o instanceof String s && s.contains("=")
            );

    /**
     * The upper bound of 3600 seconds caps the cooldown at one hour.
     */
    public static final ModConfigSpec.DoubleValue NUCLEAR_OVERHEAT_COOLDOWN_SECONDS = BUILDER
            .comment("Seconds before a Nuclear player's Overheat can explode again. 0 = no cooldown.")
            .defineInRange("nuclear.overheatCooldownSeconds", 60.0, 0.0, 3600.0);

    /**
     * Stored by enum constant name; only RESTORE, PERMANENT or OFF are valid, and RESTORE is the
     * default.
     */
    public static final ModConfigSpec.EnumValue<BlockBreaking> BLOCK_BREAKING =
            BUILDER
                    .comment("What happens to blocks an ability breaks. RESTORE: they come back. PERMANENT: they stay "
                            + "broken. OFF: nothing breaks. Nuclear's Excavate ignores this.")
                    .defineEnum("gameplay.blockBreaking",
                            BlockBreaking.RESTORE);

    /**
     * Still defined, so the key stays one of the spec's known keys.
     */
    public static final ModConfigSpec.BooleanValue OLD_ALLOW_TERRAIN_DAMAGE = BUILDER
            .comment("Old setting, replaced by gameplay.blockBreaking.")
            .define("gameplay.allowTerrainDamage", false);

    /**
     * Same as the key above: kept in the spec, with its comment pointing to
     * gameplay.blockBreaking.
     */
    public static final ModConfigSpec.BooleanValue OLD_RUIN_VISUAL_ONLY_TERRAIN = BUILDER
            .comment("Old setting, replaced by gameplay.blockBreaking.")
            .define("gameplay.ruinVisualOnlyTerrain", false);

    public static final ModConfigSpec.BooleanValue BOSS_RANGE_IMMUNITY = BUILDER
            .comment("Bosses ignore hits from far away.")
            .define("bosses.rangeImmunity", true);

    public static final ModConfigSpec.BooleanValue BOSS_DAMAGE_CAP = BUILDER
            .comment("Bosses take limited damage from one hit.")
            .define("bosses.damageCap", true);

    /**
     * Defaults to false, so this stays off unless both this setting and the gamerule allow it.
     */
    public static final ModConfigSpec.BooleanValue BOSS_BLOCK_BREAKING = BUILDER
            .comment("Bosses break the blocks around them when their target hides. Also needs the mobGriefing gamerule.")
            .define("bosses.blockBreaking", false);

    public static final ModConfigSpec.BooleanValue BOSS_DEATH_CINEMATICS = BUILDER
            .comment("Bosses play a death scene before dropping loot.")
            .define("bosses.deathCinematics", true);

    public static final ModConfigSpec.BooleanValue BOSS_DANGER_CLOSE_CUE = BUILDER
            .comment("Players hear a warning ping before a boss attack hits them.")
            .define("bosses.dangerCloseCue", true);

    /**
     * A multiplier from 0.0 to 10.0; 1.0, the default, leaves damage unchanged.
     */
    public static final ModConfigSpec.DoubleValue ARBITER_DAMAGE_SCALE = BUILDER
            .comment("Multiplier on the Arbiter's damage.")
            .defineInRange("bosses.arbiterDamageScale", 1.0, 0.0, 10.0);

    public static final ModConfigSpec.DoubleValue LEVIATHAN_CANNON_HP = BUILDER
            .comment("Health of each Leviathan cannon.")
            .defineInRange("bosses.leviathanCannonHp", 110.0, 10.0, 2000.0);

    /**
     * Held as a fraction between 0.0 and 1.0. The default 0.5 means half of each hit on a cannon,
     * so a 20-point hit would pass on 10.
     */
    public static final ModConfigSpec.DoubleValue LEVIATHAN_CANNON_BLEED = BUILDER
            .comment("Share of cannon damage that also hurts the Leviathan.")
            .defineInRange("bosses.leviathanCannonBleed", 0.5, 0.0, 1.0);

    /**
     * Read by DamageScales; an entry naming no power or ability of this build is ignored and logged.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ABILITY_DAMAGE_SCALE = BUILDER
            .comment("Damage multipliers, as \"<power>=<multiplier>\" or \"<power>:<ability>=<multiplier>\". "
                    + "/awakened balance lists the ids.")
            .defineListAllowEmpty("balance.abilityDamageScale", List.of(), () -> "power=1.0",
                    o -> o instanceof String s && s.contains("="));

    public static final ModConfigSpec.BooleanValue TEAMS_ENABLED = BUILDER
            .comment("Players can make teams.")
            .define("teams.enabled", true);

    public static final ModConfigSpec.BooleanValue TEAM_FRIENDLY_FIRE_DEFAULT = BUILDER
            .comment("New teams start with friendly fire on.")
            .define("teams.friendlyFireDefault", false);

    /**
     * The minimum of 2 is a leader plus one other member; the default allows eight players in
     * total.
     */
    public static final ModConfigSpec.IntValue TEAM_MAX_MEMBERS = BUILDER
            .comment("Most players on one team, leader included.")
            .defineInRange("teams.maxMembers", 8, 2, 100);

    /**
     * Between 5 seconds and one hour, defaulting to one minute.
     */
    public static final ModConfigSpec.IntValue TEAM_INVITE_TIMEOUT_SECONDS = BUILDER
            .comment("Seconds a team invite lasts.")
            .defineInRange("teams.inviteTimeoutSeconds", 60, 5, 3600);

    /**
     * Decides whether the login message is shown at all; the two settings after it shape that
     * message.
     */
    public static final ModConfigSpec.BooleanValue DISCORD_ADVERT_ENABLED = BUILDER
            .comment("Show a 'join our Discord' message in chat on login.")
            .define("community.discordAdvert", true);

    /**
     * Defined without a validator, so any string is accepted as the link.
     */
    public static final ModConfigSpec.ConfigValue<String> DISCORD_INVITE_URL = BUILDER
            .comment("Discord invite link for the message.")
            .define("community.discordInviteUrl", "https://invite.example/community");

    /**
     * The default of 48 hours is two days between repeats; 0.0 is within range.
     */
    public static final ModConfigSpec.DoubleValue DISCORD_ADVERT_COOLDOWN_HOURS = BUILDER
            .comment("Hours before the same player sees the message again.")
            .defineInRange("community.discordAdvertCooldownHours", 48.0, 0.0, 100000.0);

    /**
     * Built last so the spec contains every key defined above; a value declared after this line
     * would be missing from SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Private and empty so the class is never instantiated; it only holds the static config
     * values.
     */
    private Config() {}
}
