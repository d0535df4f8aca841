package com.fensaro.awakened.core.progression;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.Config;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Resolves {@code balance.abilityDamageScale} against the registered powers, rebuilding the table
 * whenever the number of powers or the config list changes. Returns 1.0 for anything it cannot
 * name, so a blank config or an id that stopped existing stays a no-op.
 */
public final class DamageScales {

    /**
     * -1 never equals a collection size, so the first lookup always builds.
     */
    private static int builtFromPowers = -1;

    private static List<? extends String> builtFromRules = null;

    /**
     * An empty table answers every lookup with 1.0 until the first real build.
     */
    private static DamageScaleTable table = DamageScaleTable.of(List.of(), List.of());

    private static boolean warned = false;

    private DamageScales() {}

    /**
     * The multiplier for one ability's damage message. 1.0 unless the build knows the key and a
     * rule names it.
     */
    public static float damageMultiplier(String balanceKey) {
        DamageScaleTable current = table();
        // When no rule took effect, the attribution lookup is skipped entirely.
        return current.isEmpty() ? 1.0F : current.multiplier(balanceKey);
    }

    /** Forces a rebuild, and a fresh warning about ignored entries, on the next lookup. */
    public static void reload() {
        builtFromRules = null;
        builtFromPowers = -1;
        warned = false;
    }

    /** The rules, one line each with ignored ones last, for {@code /awakened balance}. */
    public static List<String> ruleLines() {
        return table().ruleLines();
    }

    /** Every damage id the current build accepts, for {@code /awakened balance}. */
    public static List<String> idLines() {
        return table().idLines();
    }

    /** Writes {@link #idLines()} to the log. */
    public static void logIds() {
        StringBuilder sb = new StringBuilder("Ability damage-scale ids for config/awakened-common.toml ")
                .append("(balance.abilityDamageScale), as \"<power>=<multiplier>\" or ")
                .append("\"<power>:<ability>=<multiplier>\":\n");
        for (String line : idLines()) {
            sb.append("  ").append(line).append('\n');
        }
        Awakened.LOGGER.info(sb.toString());
    }

    private static DamageScaleTable table() {
        Collection<Power> powers = PowerRegistry.all();
        List<? extends String> rules = rules();
        // Rules are compared by identity, so any new list from the config rebuilds even with equal
        // contents. The registry counts as changed only when its size changes.
        if (powers.size() != builtFromPowers || rules != builtFromRules) {
            table = DamageScaleTable.of(keys(powers), rules);
            builtFromPowers = powers.size();
            builtFromRules = rules;
            // A new table gets its own warning, even if the ignored entries are unchanged.
            warned = false;
        }
        // Warns at most once per built table, not on every damage lookup.
        if (!warned && !table.rejected().isEmpty()) {
            warned = true;
            Awakened.LOGGER.warn(
                    "balance.abilityDamageScale: ignoring {} unusable entr{} -- {}. "
                            + "Run /awakened balance list (or search the log for \"Ability damage-scale ids\") "
                            + "for the ids this build actually has.",
                    table.rejected().size(),
                    table.rejected().size() == 1 ? "y" : "ies",
                    String.join("; ", table.rejected()));
        }
        return table;
    }

    private static List<? extends String> rules() {
        try {
            return Config.ABILITY_DAMAGE_SCALE.get();
        } catch (IllegalStateException notLoadedYet) {
            // Config not loaded yet; behave as "no rules".
            return List.of();
        }
    }

    private static List<DamageScaleTable.Key> keys(Collection<Power> powers) {
        List<DamageScaleTable.Key> keys = new ArrayList<>();
        for (Power power : powers) {
            for (Ability ability : power.abilities()) {
                // Abilities are added before owned keys, so with putIfAbsent an ability keeps its
                // attribution when an owned key reuses its balance key.
                keys.add(new DamageScaleTable.Key(power.id(), ability.balanceKey(), ability.id()));
            }
            for (String owned : power.extraBalanceKeys()) {
                // A null ability id means this key can be addressed only by the power rule or by
                // its balance key.
                keys.add(new DamageScaleTable.Key(power.id(), owned, null));
            }
        }
        return keys;
    }
}
