/*
 * Builds the catalog of keys the balance override lists may use, mapping each key to the power or
 * item that reads it. keys first walks every registered power, taking its abilities' balance keys
 * and its extra keys. It then walks every registered item that implements BalanceKeyed. logAll
 * prints that map. Because keys reads both registries at call time, it lists only what has been
 * registered when it is called.
 */
package com.fensaro.awakened.core.progression;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

/**
 * Discoverable keys for the ability balance overrides. The catalog is logged so that every key, and the power or item
 * it belongs to, can be looked up.
 */
public final class AbilityBalanceKeys {
    private AbilityBalanceKeys() {
    }

    /** Logs every multiplier key. */
    public static void logAll() {
        StringBuilder sb = new StringBuilder("Ability balance-override keys (abilities.damageOverrides, abilities.staminaOverrides):\n");
        // Each key gets its own indented line, with its owning power or item id in parentheses.
        keys().forEach((key, source) -> sb.append("  ").append(key).append("  (").append(source).append(")\n"));
        Awakened.LOGGER.info(sb.toString());
    }

    /** Every multiplier key as (key -> power/item id), sorted by key. */
    public static Map<String, String> keys() {
        // The TreeMap sorts keys alphabetically, so the log and callers always see them in a
        // stable order.
        TreeMap<String, String> keyToPower = new TreeMap<>();
        for (Power power : PowerRegistry.all()) {
            for (Ability ability : power.abilities()) {
                // If two powers share a key, the one earlier in registration order is recorded.
                keyToPower.putIfAbsent(ability.balanceKey(), power.id());
            }
            for (String key : power.extraBalanceKeys()) {
                keyToPower.putIfAbsent(key, power.id());
            }
        }
        // Items come after powers, so a key already claimed by a power keeps the power's id.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof BalanceKeyed keyed) {
                // Only the path part of the item's registry id is kept, without its namespace.
                String itemId = BuiltInRegistries.ITEM.getKey(item).getPath();
                for (String key : keyed.balanceKeys()) {
                    keyToPower.putIfAbsent(key, itemId);
                }
            }
        }
        return keyToPower;
    }
}
