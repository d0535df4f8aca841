/*
 * Lists the four stats that level points can be spent on, each with an id used for translation
 * keys, a cap on points and a per-point value. Stats are looked up by ordinal through byId, so the
 * order of the constants is what a numeric stat id refers to.
 */
package com.fensaro.awakened.core.skill;

import net.minecraft.network.chat.Component;

/**
 * Character stats a player can pour their level points into.
 */
public enum Stat {
	MAX_STAMINA("max_stamina", 10, 10.0f),
	MAX_HEALTH("max_health", 10, 2.0f),
	STAMINA_REGEN("stamina_regen", 10, 1.0f),
	ABILITY_POWER("ability_power", 10, 0.05f);

	/**
	 * Cached so byId and count do not copy the array on every call.
	 */
	private static final Stat[] VALUES = values();

	private final String id;
	private final int maxPoints;
	private final float perPoint;

	Stat(String id, int maxPoints, float perPoint) {
		this.id = id;
		this.maxPoints = maxPoints;
		this.perPoint = perPoint;
	}

	public String id() {
		return id;
	}

	public int maxPoints() {
		return maxPoints;
	}

	public float perPoint() {
		return perPoint;
	}

	public Component displayName() {
		return Component.translatable("awakened.stat.awakened." + id);
	}

	public Component description() {
		return Component.translatable("awakened.stat.awakened." + id + ".desc");
	}

	/**
	 * Out-of-range ordinals give null, which handleAllocate ignores.
	 */
	public static Stat byId(int ordinal) {
		return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
	}

	public static int count() {
		return VALUES.length;
	}
}
