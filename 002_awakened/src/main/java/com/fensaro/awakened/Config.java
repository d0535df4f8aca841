/*
 * Declares the mod's COMMON configuration through NeoForge's ModConfigSpec, and Awakened registers
 * the result. One static builder collects every option in declaration order, and each public
 * constant holds the typed handle that other code reads. SPEC then freezes them all into the
 * finished spec. The options cover the awakening health threshold, unique-power caps, stamina and
 * ability scaling, terrain damage, bosses, teams and a login advert. Java runs static initialisers
 * top to bottom, so BUILDER must stay first and SPEC last.
 */
package com.fensaro.awakened;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
    /**
     * Shared builder that each define call below appends to. Each key uses a dotted path such as
     * awakening.healthThreshold, and the dots split it into sections of the file.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The range runs from 0.5 to 20.0 half-hearts, and 20 equals a default player's full health of
     * ten hearts. File values outside the range are corrected when the config loads.
     */
    public static final ModConfigSpec.DoubleValue AWAKEN_HEALTH_THRESHOLD = BUILDER
            .comment("Health at or below which a player awakens a power, in half-hearts (6 = 3 hearts).")
            .defineInRange("awakening.healthThreshold", 6.0, 0.5, 20.0);

    // --- Unique powers ------------------------------------------------------

    public static final ModConfigSpec.DoubleValue UNIQUE_POWERS_STALE_AFTER_DAYS = BUILDER
            .comment(
                    "Days after a player was last seen before their power stops counting as taken for unique rolls."
                            + " A player who comes back after that has lost their power. 0 = never.")
            .defineInRange("uniquePowers.staleAfterDays", 0.0, 0.0, 3650.0);

    /**
     * An int from 0 to 1000 with a default of 1, so by default each power goes to a single holder
     * while unique rolls are on.
     */
    public static final ModConfigSpec.IntValue UNIQUE_POWERS_DEFAULT_LIMIT = BUILDER
            .comment("How many players may hold the same power while unique rolls are on. 0 = no cap."
                    + " /awakened uniquepowers defaultlimit overrides it per world.")
            .defineInRange("uniquePowers.defaultLimit", 1, 0, 1000);

    /**
     * Each entry is checked only for being a String that contains '='. So pyrokinetic=3 and
     * pyrokinetic=x both pass, while pyrokinetic alone fails. The supplier gives the template used
     * when a new entry is added, and the list may be empty, which is the default.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> UNIQUE_POWERS_LIMITS = BUILDER
            .comment("Per-power limits as \"<powerId>=<players>\", e.g. \"pyrokinetic=3\". 0 = no cap.")
            .defineListAllowEmpty(
                    "uniquePowers.limits",
                    List.of(),
                    () -> "powerId=1",
                    o -> o instanceof String s && s.contains("="));

    // --- Ability cost and damage --------------------------------------------

    public static final ModConfigSpec.DoubleValue STAMINA_MAX = BUILDER
            .comment("Maximum stamina.")
            .defineInRange("stamina.max", 100.0, 1.0, 10000.0);

    /**
     * With the defaults of max 100 and 11 per second, regeneration alone needs about 100 / 11 ≈
     * 9.1 seconds to fill an empty bar, not counting the delay below.
     */
    public static final ModConfigSpec.DoubleValue STAMINA_REGEN_PER_SECOND = BUILDER
            .comment("Stamina regenerated per second once regen resumes.")
            .defineInRange("stamina.regenPerSecond", 11.0, 0.0, 10000.0);

    /**
     * A double, so fractions such as the default 1.5 seconds are allowed; the range tops out at
     * one minute.
     */
    public static final ModConfigSpec.DoubleValue STAMINA_REGEN_DELAY_SECONDS = BUILDER
            .comment("Seconds after spending stamina before it starts to regenerate.")
            .defineInRange("stamina.regenDelaySeconds", 1.5, 0.0, 60.0);

    /**
     * 0.0 is inside the range, so a config can scale every ability number down to zero; 100.0 is
     * the upper bound.
     */
    public static final ModConfigSpec.DoubleValue ABILITY_DAMAGE_MULTIPLIER = BUILDER
            .comment("Multiplier on every ability's scaled numbers (damage, range, radius, speed). 1.0 = unchanged.")
            .defineInRange("abilities.damageMultiplier", 1.0, 0.0, 100.0);

    /**
     * Kept separate from damageMultiplier, so costs and effects can be tuned apart; by its text,
     * 0.5 halves every ability's cost.
     */
    public static final ModConfigSpec.DoubleValue ABILITY_STAMINA_MULTIPLIER = BUILDER
            .comment("Multiplier on every ability's stamina cost. 1.0 = unchanged.")
            .defineInRange("abilities.staminaMultiplier", 1.0, 0.0, 100.0);

    /**
     * By the option text, two bonuses of +50% and +20% give 1 + 0.5 + 0.2 = 1.7 times damage when
     * true, and 1.5 × 1.2 = 1.8 times when false.
     */
    public static final ModConfigSpec.BooleanValue ADDITIVE_DAMAGE_STACKING = BUILDER
            .comment("true = damage bonuses add together and apply once. false = each bonus multiplies the total.")
            .define("abilities.additiveDamageStacking", true);

    /**
     * The valid keys are the ones logged by AbilityBalanceKeys.logAll during common setup. As with
     * uniquePowers.limits, the validator checks only for '=', not the name or the number.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ABILITY_DAMAGE_OVERRIDES = BUILDER
            .comment("Per-ability damage multipliers as \"<AbilityClassName>=<multiplier>\", e.g. \"WebShotAbility=1.5\"."
                    + " The log line \"Ability balance-override keys\" lists every key.")
            .defineListAllowEmpty(
                    "abilities.damageOverrides",
                    List.of(),
                    () -> "AbilityClassName=1.0",
                    o -> o instanceof String s && s.contains("="));

    /**
     * Uses the same element check and template as damageOverrides, so an entry like
     * WebShotAbility=0.5 passes the same way.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ABILITY_STAMINA_OVERRIDES = BUILDER
            .comment("Per-ability stamina cost multipliers, in the same format as abilities.damageOverrides.")
            .defineListAllowEmpty(
                    "abilities.staminaOverrides",
                    List.of(),
                    () -> "AbilityClassName=1.0",
                    o -> o instanceof String s && s.contains("="));

    /**
     * Seconds from 0 to 3600, so one hour at most; the default of 60 is one minute.
     */
    public static final ModConfigSpec.DoubleValue NUCLEAR_OVERHEAT_COOLDOWN_SECONDS = BUILDER
            .comment("Seconds before Nuclear Overheat can self-detonate again. 0 = no cooldown.")
            .defineInRange("nuclear.overheatCooldownSeconds", 60.0, 0.0, 3600.0);

    // --- Terrain damage -----------------------------------------------------

    public static final ModConfigSpec.BooleanValue ALLOW_TERRAIN_DAMAGE = BUILDER
            .comment("Let abilities break terrain for good. Off: the Ruin power's Breach and Collapse holes"
                    + " fill back in. On: they stay, Breach drops its blocks as if mined with an iron pickaxe,"
                    + " Collapse drops nothing. OPs can flip it in game with /awakened terraindamage.")
            .define("gameplay.allowTerrainDamage", false);

    /**
     * By its text this switch wins over gameplay.allowTerrainDamage. The two are independent
     * booleans here, so that precedence lives in the code that reads them.
     */
    public static final ModConfigSpec.BooleanValue RUIN_VISUAL_ONLY_TERRAIN = BUILDER
            .comment("If true, the Ruin power's Breach and Collapse only show their cracks and dust: no blocks"
                    + " are taken out, but their stacks still land. Off by default."
                    + " Overrides gameplay.allowTerrainDamage.")
            .define("gameplay.ruinVisualOnlyTerrain", false);

    // --- Boss fights --------------------------------------------------------

    public static final ModConfigSpec.BooleanValue BOSS_RANGE_IMMUNITY = BUILDER
            .comment("Bosses deflect damage dealt from beyond their engagement range.")
            .define("bosses.rangeImmunity", true);

    public static final ModConfigSpec.BooleanValue BOSS_DAMAGE_CAP = BUILDER
            .comment("Cap the damage of a single hit against a boss.")
            .define("bosses.damageCap", true);

    /**
     * The only boss switch here that defaults to false, so bosses leave blocks alone unless an
     * operator turns it on.
     */
    public static final ModConfigSpec.BooleanValue BOSS_BLOCK_BREAKING = BUILDER
            .comment("Let bosses break nearby blocks while their target hides. Also needs the mobGriefing gamerule.")
            .define("bosses.blockBreaking", false);

    public static final ModConfigSpec.BooleanValue BOSS_DEATH_CINEMATICS = BUILDER
            .comment("Bosses play a death sequence before dropping loot.")
            .define("bosses.deathCinematics", true);

    public static final ModConfigSpec.BooleanValue BOSS_DANGER_CLOSE_CUE = BUILDER
            .comment("Play a private warning ping when a boss attack is about to hit you.")
            .define("bosses.dangerCloseCue", true);

    /**
     * Ranges from 0.0 to 10.0; by its text, 2.0 doubles the Arbiter's attack damage and 0.5 halves
     * it.
     */
    public static final ModConfigSpec.DoubleValue ARBITER_DAMAGE_SCALE = BUILDER
            .comment("Multiplier on the Arbiter's attack damage. 1.0 = default.")
            .defineInRange("bosses.arbiterDamageScale", 1.0, 0.0, 10.0);

    /**
     * Hit points per cannon, from 10 to 2000, with a default of 110.
     */
    public static final ModConfigSpec.DoubleValue LEVIATHAN_CANNON_HP = BUILDER
            .comment("Hit points of each Leviathan cannon subsystem.")
            .defineInRange("bosses.leviathanCannonHp", 110.0, 10.0, 2000.0);

    /**
     * A fraction from 0 to 1. At the default 0.5, a 20-point hit on a cannon also takes 10 from
     * the boss. At 0 the boss's health is untouched, and at 1 all cannon damage passes through.
     */
    public static final ModConfigSpec.DoubleValue LEVIATHAN_CANNON_BLEED = BUILDER
            .comment("Fraction of cannon damage that also bleeds into the boss's own health.")
            .defineInRange("bosses.leviathanCannonBleed", 0.5, 0.0, 1.0);

    // --- Teams --------------------------------------------------------------

    public static final ModConfigSpec.BooleanValue TEAMS_ENABLED = BUILDER
            .comment("Enable the team system. Off disables team commands, the Team tab and friendly-fire"
                    + " protection; teams are kept.")
            .define("teams.enabled", true);

    public static final ModConfigSpec.BooleanValue TEAM_FRIENDLY_FIRE_DEFAULT = BUILDER
            .comment("Whether a new team starts with friendly fire on.")
            .define("teams.friendlyFireDefault", false);

    /**
     * Counts the leader, so the minimum of 2 allows one other member and the default of 8 allows a
     * leader plus seven.
     */
    public static final ModConfigSpec.IntValue TEAM_MAX_MEMBERS = BUILDER
            .comment("Maximum number of players on one team, counting the leader.")
            .defineInRange("teams.maxMembers", 8, 2, 100);

    /**
     * From 5 seconds to one hour, with a default of one minute.
     */
    public static final ModConfigSpec.IntValue TEAM_INVITE_TIMEOUT_SECONDS = BUILDER
            .comment("Seconds a team invite stays valid.")
            .defineInRange("teams.inviteTimeoutSeconds", 60, 5, 3600);

    // --- Community advertising ----------------------------------------------

    public static final ModConfigSpec.BooleanValue DISCORD_ADVERT_ENABLED = BUILDER
            .comment("Show a 'join our Discord' message in chat on login, at most once per discordAdvertCooldownHours.")
            .define("community.discordAdvert", true);

    /**
     * A plain define with no validator, so any string is accepted as the link target.
     */
    public static final ModConfigSpec.ConfigValue<String> DISCORD_INVITE_URL = BUILDER
            .comment("Discord invite URL the advert links to.")
            .define("community.discordInviteUrl", "https://discord.gg/example");

    /**
     * Hours as a double from 0 up to 100000; the default of 48 means two days between adverts to
     * the same player.
     */
    public static final ModConfigSpec.DoubleValue DISCORD_ADVERT_COOLDOWN_HOURS = BUILDER
            .comment("Minimum hours between Discord adverts to the same player.")
            .defineInRange("community.discordAdvertCooldownHours", 48.0, 0.0, 100000.0);

    /**
     * Built after every define above. An option defined below this line would be left out of SPEC,
     * which is the object Awakened registers as the COMMON config.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Private so the class is never instantiated; it only holds static handles.
     */
    private Config() {}
}
