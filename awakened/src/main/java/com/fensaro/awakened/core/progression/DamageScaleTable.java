package com.fensaro.awakened.core.progression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * How {@code balance.abilityDamageScale} rules resolve against the abilities a build actually has,
 * and what {@code /awakened balance} reports back about it.
 *
 * <p>Pure and Minecraft-free: {@link #of} takes the roster as data.
 *
 * <p>Two kinds of rule are understood:
 * <ul>
 *   <li>{@code <power>=<multiplier>} — scales <em>every</em> ability of that power (damage keys a
 *       power owns outside its abilities count as its own too).</li>
 *   <li>{@code <power>:<ability>=<multiplier>} — scales one ability.</li>
 * </ul>
 * A per-ability rule multiplies the power rule rather than overriding it, so halving a power and
 * setting one of its abilities to 1.0 halves everything except that ability. Per-ability rules are
 * matched by canonical id, the short form with the power's own name stripped, or the balance key.
 *
 * <p>Unrecognised ids are kept out of the active rules, reported by {@link #rejected()}, and the
 * ids that are accepted are listed by {@link #idLines()} so the help that advertises them is
 * generated rather than re-typed.
 */
public final class DamageScaleTable {

    /** Bounds a scale is clamped into. */
    public static final float MIN_SCALE = 0.0F;

    /**
     * Rules are clamped into this range after parsing, e.g. "fire=-1" stores 0.0 and "fire=50"
     * stores 10.0.
     */
    public static final float MAX_SCALE = 10.0F;

    /** One ability, as the registry knows it. */
    public record Key(String powerId, String balanceKey, String abilityId) {}

    /** A resolved key: the power it serves and every name a rule may address it by. */
    private record Attribution(String powerId, List<String> aliases) {}

    private final Map<String, Attribution> byKey;

    private final Map<String, Float> powerScales;

    private final Map<String, Float> abilityScales;

    private final List<String> rejected;

    private final Map<String, List<String>> listing;

    private DamageScaleTable(
            Map<String, Attribution> byKey,
            Map<String, Float> powerScales,
            Map<String, Float> abilityScales,
            List<String> rejected,
            Map<String, List<String>> listing) {
        this.byKey = byKey;
        this.powerScales = powerScales;
        this.abilityScales = abilityScales;
        this.rejected = rejected;
        this.listing = listing;
    }

    /** Builds the table for the given roster and raw {@code <id>=<multiplier>} rules. */
    public static DamageScaleTable of(List<Key> keys, List<? extends String> rules) {
        Map<String, Attribution> byKey = new HashMap<>();
        Map<String, List<String>> listing = new LinkedHashMap<>();
        Set<String> validIds = new HashSet<>();
        for (Key key : keys) {
            // Rule ids are lowercased when parsed, so power ids must be lowercased too or
            // mixed-case powers could never match.
            String powerId = key.powerId().toLowerCase(Locale.ROOT);
            validIds.add(powerId);
            List<String> aliases = aliases(powerId, key.abilityId(), key.balanceKey());
            // The balance key stays as written because multiplier looks it up case-sensitively. If
            // two entries share a key, the first in roster order owns it.
            byKey.putIfAbsent(key.balanceKey(), new Attribution(powerId, aliases));
            for (String alias : aliases) {
                validIds.add(powerId + ":" + alias);
            }
            listing.computeIfAbsent(powerId, id -> new ArrayList<>())
                    .add(displayName(aliases, key.balanceKey()));
        }

        Map<String, Float> powerScales = new HashMap<>();
        Map<String, Float> abilityScales = new HashMap<>();
        List<String> rejected = new ArrayList<>();
        for (String rule : rules) {
            if (rule == null || rule.isBlank()) {
                continue;
            }
            int split = rule.indexOf('=');
            // Catches both a missing '=' (-1) and an empty id (0).
            if (split <= 0) {
                rejected.add(rule + " (expected \"<id>=<multiplier>\")");
                continue;
            }
            String id = rule.substring(0, split).trim().toLowerCase(Locale.ROOT);
            float scale;
            try {
                // parseFloat also accepts forms like "1e1" or "Infinity"; infinity is clamped to
                // 10 below.
                scale = Float.parseFloat(rule.substring(split + 1).trim());
            } catch (NumberFormatException malformed) {
                rejected.add(rule + " (not a number)");
                continue;
            }
            // NaN must be rejected here because Math.min and Math.max pass NaN through, so the
            // clamp would not catch it.
            if (Float.isNaN(scale)) {
                rejected.add(rule + " (not a number)");
                continue;
            }
            if (!validIds.contains(id)) {
                rejected.add(rule + " (unknown id)");
                continue;
            }
            // A later rule for the same id replaces an earlier one.
            scale = Math.min(MAX_SCALE, Math.max(MIN_SCALE, scale));
            (id.indexOf(':') >= 0 ? abilityScales : powerScales).put(id, scale);
        }
        Map<String, List<String>> shown = new LinkedHashMap<>();
        // Map.copyOf below drops the insertion order, so idLines sorts its output rather than
        // relying on map order.
        listing.forEach((powerId, ids) -> shown.put(powerId, List.copyOf(ids)));
        return new DamageScaleTable(
                Map.copyOf(byKey),
                Map.copyOf(powerScales),
                Map.copyOf(abilityScales),
                List.copyOf(rejected),
                Map.copyOf(shown));
    }

    /** True when no rule took effect, i.e. every power deals full damage. */
    public boolean isEmpty() {
        return powerScales.isEmpty() && abilityScales.isEmpty();
    }

    /**
     * The multiplier for a damage message: 1.0 unless the build knows the key and a rule names its
     * power or the ability itself.
     */
    public float multiplier(String balanceKey) {
        Attribution attribution = balanceKey == null ? null : byKey.get(balanceKey);
        if (attribution == null) {
            return 1.0F;
        }
        // The two kinds of rule multiply: "fire=0.5" with "fire:blast=2" gives 1.0 for blast and
        // 0.5 for the rest of fire.
        float multiplier = powerScales.getOrDefault(attribution.powerId(), 1.0F);
        for (String alias : attribution.aliases()) {
            Float perAbility = abilityScales.get(attribution.powerId() + ":" + alias);
            if (perAbility != null) {
                multiplier *= perAbility;
                // Only the first alias with a rule applies, in the order canonical id, short form,
                // balance key. Two rules naming the same ability under different aliases do not
                // stack.
                break;
            }
        }
        return multiplier;
    }

    /** Accepted rules, one line each in sorted order, followed by the ignored ones. */
    public List<String> ruleLines() {
        List<String> lines = new ArrayList<>();
        powerScales.forEach((id, scale) ->
                lines.add(String.format(Locale.ROOT, "%s = %.2fx  (every ability of this power)", id, scale)));
        abilityScales.forEach((id, scale) ->
                lines.add(String.format(Locale.ROOT, "%s = %.2fx  (this ability only)", id, scale)));
        // Sorted before the rejected entries are appended, so ignored lines stay last and keep
        // their config order.
        lines.sort(String::compareTo);
        for (String bad : rejected) {
            lines.add("ignored: " + bad);
        }
        return lines;
    }

    /** The ignored rules, each with the reason it was ignored. */
    public List<String> rejected() {
        return rejected;
    }

    /** Every id the current build accepts, one display line per power. */
    public List<String> idLines() {
        List<String> lines = new ArrayList<>();
        listing.forEach((powerId, ids) -> lines.add(powerId + "  ->  " + String.join(", ", ids)));
        lines.sort(String::compareTo);
        return lines;
    }

    /**
     * The names a config line may use for an ability: its canonical id first, then — when the id
     * leads with this power's own name — that name stripped, then the balance key the messages
     * actually carry, so every name the build can emit is addressable.
     */
    private static List<String> aliases(String powerId, String abilityId, String balanceKey) {
        List<String> aliases = new ArrayList<>(3);
        if (abilityId != null && !abilityId.isBlank()) {
            String id = abilityId.toLowerCase(Locale.ROOT);
            aliases.add(id);
            String prefix = powerId + "_";
            // The length check stops an ability id of exactly "<power>_" from producing an empty
            // alias. For power "fire", "fire_blast" also yields "blast".
            if (id.startsWith(prefix) && id.length() > prefix.length()) {
                aliases.add(id.substring(prefix.length()));
            }
        }
        // balanceKey must not be null here; only abilityId may be null.
        String key = balanceKey.toLowerCase(Locale.ROOT);
        // Skipped when the ability id already equals the balance key, so no name is listed twice.
        if (!aliases.contains(key)) {
            aliases.add(key);
        }
        return List.copyOf(aliases);
    }

    /** A listing label: the canonical id plus the short form when the ability has one. */
    private static String displayName(List<String> aliases, String balanceKey) {
        String key = balanceKey.toLowerCase(Locale.ROOT);
        String full = aliases.get(0);
        // Owned damage keys have no ability id, so their only alias is the lowercased key.
        if (full.equals(key)) {
            // The first name is the key itself: show the key as written.
            return balanceKey;
        }
        // The second alias counts as a short form only if it isn't just the balance key.
        String shortForm = aliases.size() > 1 && !aliases.get(1).equals(key) ? aliases.get(1) : null;
        return shortForm == null ? full : full + " (" + shortForm + ")";
    }
}
