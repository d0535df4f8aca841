package com.fensaro.awakened.core.skill;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Allows at most {@code maxPerTick} events per player per game tick.
 */
public final class MiningThrottle {

	private final int maxPerTick;
	private final Map<UUID, long[]> state = new ConcurrentHashMap<>(); // [tick, count]

	public MiningThrottle(int maxPerTick) {
		this.maxPerTick = maxPerTick;
	}

	/** @return {@code true} if this event should be counted. */
	public boolean accept(ServerPlayer player) {
		long tick = player.level().getGameTime();
		// Long.MIN_VALUE differs from any real game time, so the player's first event always
		// starts a fresh count.
		long[] s = state.computeIfAbsent(player.getUUID(), k -> new long[] { Long.MIN_VALUE, 0 });
		// The count is per game tick. The first event in a new tick resets it.
		if (s[0] != tick) {
			s[0] = tick;
			s[1] = 0;
		}
		if (s[1] >= maxPerTick) {
			return false;
		}
		s[1]++;
		return true;
	}

	public void clear(UUID id) {
		state.remove(id);
	}
}
