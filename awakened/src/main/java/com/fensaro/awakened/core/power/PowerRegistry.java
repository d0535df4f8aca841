/*
 * Holds every power by id in registration order and picks powers for players to roll. register
 * rejects a repeated id, and get and all give read access. rollable filters the powers through
 * obtainable, which requires both the power's own rollable flag and that no server rule disables
 * its id. roll then draws one uniformly from that filtered list.
 */
package com.fensaro.awakened.core.power;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.rules.ServerRules;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;

public final class PowerRegistry {
    private static final Map<String, Power> POWERS = new LinkedHashMap<>();

    private PowerRegistry() {
    }

    public static void register(Power power) {
        // putIfAbsent keeps the first power under an id, so a duplicate throws without replacing
        // it.
        if (POWERS.putIfAbsent(power.id(), power) != null) {
            throw new IllegalStateException("Duplicate power id: " + power.id());
        }
        Awakened.LOGGER.debug("Registered power '{}'", power.id());
    }

    public static Power get(String id) {
        return POWERS.get(id);
    }

    public static Collection<Power> all() {
        return Collections.unmodifiableCollection(POWERS.values());
    }

    /** True while no power has been registered. */
    public static boolean isEmpty() {
        return POWERS.isEmpty();
    }

    /** Powers players can roll right now: rollable and not disabled by server rule. */
    public static List<Power> rollable() {
        // Built fresh on every call, so a change to the server rules applies to the very next
        // roll.
        return POWERS.values().stream().filter(PowerRegistry::obtainable).toList();
    }

    public static boolean obtainable(Power power) {
        return power.rollable() && !ServerRules.powerDisabled(power.id());
    }

    /** Rolls a uniform-random obtainable power. */
    public static Power roll(RandomSource random) {
        List<Power> values = rollable();
        if (values.isEmpty()) {
            throw new IllegalStateException("No obtainable powers to roll from");
        }
        // Each obtainable power has an equal chance: with three candidates, nextInt(3) yields 0, 1
        // or 2.
        return values.get(random.nextInt(values.size()));
    }
}
