/*
 * Keeps saved power data usable after a power id or a passive toggle key changes. rename and
 * renameToggle store old-to-new pairs in static maps that keep insertion order. apply replays
 * those pairs against one player's PowerData in three steps: first the server-wide ownership
 * index, then the player's power id and records, then toggle vars. Pairs must be registered before
 * apply runs, because apply only sees what the maps hold at that moment.
 */
package com.fensaro.awakened.core.power;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.PowerOwnershipRegistry;
import com.fensaro.awakened.core.data.PowerData;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * Save-compatibility renames for power data. Register a {@link #rename} when a power id changes, and a
 * {@link #renameToggle} when a passive toggle's key changes, so existing players keep their data.
 */
public final class PowerMigrations {
    /**
     * Entries are visited in registration order, so renames are replayed in the sequence they were
     * added.
     */
    private static final Map<String, String> RENAMES = new LinkedHashMap<>();
    private static final Map<String, String> TOGGLE_RENAMES = new LinkedHashMap<>();

    private PowerMigrations() {
    }

    /** Moves data recorded under {@code oldId} to {@code newId}. */
    public static void rename(String oldId, String newId) {
        RENAMES.put(oldId, newId);
    }

    /** Carries the old toggle var over to the given toggle's var. */
    public static void renameToggle(String oldKey, PassiveToggle toggle) {
        // The old key goes through PassiveToggle.varOf so both sides of the pair are stored as var
        // names, the form PowerData keys them by.
        TOGGLE_RENAMES.put(PassiveToggle.varOf(oldKey), toggle.var());
    }

    public static boolean apply(ServerPlayer player, PowerData data) {
        // Nothing to do when neither id renames nor toggle renames are registered.
        if (RENAMES.isEmpty() && TOGGLE_RENAMES.isEmpty()) {
            return false;
        }
        // Keep the ownership index in sync with the renamed ids.
        RENAMES.forEach((from, to) -> PowerOwnershipRegistry.renameAll(player.level().getServer(), from, to));
        // Reports only whether the player's own power id changed; moved records and carried toggle
        // vars never set it.
        boolean migrated = false;
        for (Map.Entry<String, String> rename : RENAMES.entrySet()) {
            if (data.migratePowerId(rename.getKey(), rename.getValue())) {
                Awakened.LOGGER.info("Migrated power of {} from '{}' to '{}'",
                        player.getName().getString(), rename.getKey(), rename.getValue());
                migrated = true;
            } else {
                // The player's power was not renamed, but records under the old id still have to follow.
                data.moveRecords(rename.getKey(), rename.getValue());
            }
        }
        TOGGLE_RENAMES.forEach((from, to) -> {
            if (data.hasVar(from)) {
                // A value already stored under the new var wins over the old one. The old var is
                // removed in either case, so a second apply finds nothing left to carry.
                if (!data.hasVar(to)) {
                    data.setVar(to, data.var(from, 0.0F));
                }
                data.removeVar(from);
            }
        });
        return migrated;
    }
}
