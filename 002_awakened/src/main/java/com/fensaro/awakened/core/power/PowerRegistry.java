/*
 * Holds every power by id in registration order and picks random powers for players. Ids are
 * unique: a second registration with a taken id throws and leaves the first power in place. Rolls
 * draw uniformly from only the powers whose rollable flag is set; with three such powers,
 * nextInt(3) picks index 0, 1 or 2 with equal chance.
 */
package com.fensaro.awakened.core.power;

import com.fensaro.awakened.Awakened;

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
		if (POWERS.putIfAbsent(power.id(), power) != null) throw new IllegalStateException("Duplicate power id: " + power.id());

		Awakened.LOGGER.debug("Registered power '{}'", power.id());
	}

	/**
	 * Returns null for an unknown id, which PowerMelee.profileOf checks for.
	 */
	public static Power get(String id) {
		return POWERS.get(id);
	}

	public static Collection<Power> all() {
		return Collections.unmodifiableCollection(POWERS.values());
	}

	public static boolean isEmpty() {
		return POWERS.isEmpty();
	}

	public static List<Power> rollable() {
		return POWERS.values().stream().filter(Power::rollable).toList();
	}

	/**
	 * Throws rather than returning null when nothing is rollable, so at least one rollable power
	 * must be registered before rolling.
	 */
	public static Power roll(RandomSource random) {
		List<Power> values = rollable();
		if (values.isEmpty()) throw new IllegalStateException("No obtainable powers to roll from");

		return values.get(random.nextInt(values.size()));
	}

}
