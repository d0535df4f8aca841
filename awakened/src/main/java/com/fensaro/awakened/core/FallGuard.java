/*
 * Keeps a two-counter int array per player UUID. arm resets the counters and sets a -1
 * ADD_MULTIPLIED_TOTAL fall-damage modifier. tick advances the counters while the power is not
 * held, and calls clear when either limit is reached. clear drops the entry and rewrites the
 * modifier under the same id with a zero ADD_VALUE. The caller must call tick every server tick
 * for each armed player, otherwise the guard never lapses.
 */
package com.fensaro.awakened.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * A per-player fall damage guard. Arming zeroes the player's {@link Attributes#FALL_DAMAGE_MULTIPLIER};
 * the guard idles while the power is held, and lapses once the player has been on the ground or in
 * water long enough, or a hard cap runs out, so the zero never carries on into ordinary play.
 */
public final class FallGuard {
	private final Identifier id;
	private final int graceTicks, maxTicks;
	/** Per player: ticks since arming while not holding the power, and consecutive ground-or-water ticks. */
	private final Map<UUID,int[]> guards = new HashMap<>();

	/** @param graceTicks on-ground/in-water ticks needed to clear the guard; @param maxTicks hard cap on how long the guard lasts */
	public FallGuard(Identifier id, int graceTicks, int maxTicks) {
		this.id = id;
		this.graceTicks = graceTicks;
		this.maxTicks = maxTicks;
	}

	/** Arms the guard and zeroes the player's fall damage. */
	public void arm(ServerPlayer player) {
		// Re-arming an already guarded player resets both counters, restarting the grace count and
		// the cap.
		var g = guards.computeIfAbsent(player.getUUID(), k -> new int[2]);
		g[0] = 0; g[1] = 0;
		// ADD_MULTIPLIED_TOTAL with -1 multiplies the total by 1 + (-1) = 0, so falls deal no
		// damage.
		Attrs.set(player, Attributes.FALL_DAMAGE_MULTIPLIER, id, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
	}

	/** Whether a guard is held for {@code player}. */
	public boolean armed(ServerPlayer player) { return guards.containsKey(player.getUUID()); }

	/** Call every server tick: clears the guard once the player has stayed on the ground or in water long enough, or the cap runs out. */
	public void tick(ServerPlayer player, boolean holding) {
		var g = guards.get(player.getUUID());
		if (g == null) return;
		// Idle while the power is still held.
		if (holding) return;
		g[0]++;
		// Any airborne tick resets the ground count. With graceTicks 5, five ground or water ticks
		// in a row clear the guard. g[0] counts only ticks spent not holding the power, so
		// maxTicks caps idle time.
		g[1] = player.onGround() || player.isInWater() ? g[1] + 1 : 0;
		if (g[1] >= graceTicks || g[0] >= maxTicks) clear(player);
	}

	/** Removes the guard and restores the player's fall damage. */
	public void clear(ServerPlayer player) {
		guards.remove(player.getUUID());
		// Uses the same id as arm, with a zero ADD_VALUE amount that adds nothing to the
		// multiplier.
		Attrs.set(player, Attributes.FALL_DAMAGE_MULTIPLIER, id, 0D, AttributeModifier.Operation.ADD_VALUE);
	}
}
