/*
 * Turns block breaking and block placing by awakened players into small amounts of character XP.
 * Both event handlers pass through a per-player throttle that counts at most one event per game
 * tick, then add to a per-player running total. Whole XP is handed to SkillSystem.award only once
 * that total reaches FLUSH_AT, and the fractional remainder is kept. Logging out discards the
 * pending total and both throttle entries.
 */
package com.fensaro.awakened.core.skill;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.terrain.TempTerrain;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Small XP for everyday play (mining / building), fed into the character
 * progression.
 */
public final class ActivityXpEvents {

	private static final double XP_PER_MINE = 0.5;
	private static final double XP_PER_PLACE = 0.4;
	/** Pending XP is only passed to the level system once it reaches this amount. */
	private static final double FLUSH_AT = 5.0;

	/**
	 * Fractional XP per player UUID, waiting to be flushed.
	 */
	private static final Map<UUID, Double> PENDING = new ConcurrentHashMap<>();
	/**
	 * Each throttle allows one counted event per player per tick, so instant-mining or mass
	 * placement earns no more than one grant per tick.
	 */
	private static final MiningThrottle MINE_THROTTLE = new MiningThrottle(1);
	private static final MiningThrottle PLACE_THROTTLE = new MiningThrottle(1);

	private ActivityXpEvents() {}

	public static void register(IEventBus gameBus) {
		gameBus.addListener(ActivityXpEvents::onBlockBreak);
		gameBus.addListener(ActivityXpEvents::onBlockPlace);
		gameBus.addListener(ActivityXpEvents::onLogout);
	}

	private static void onBlockBreak(BlockEvent.BreakEvent event) {
		if (TempTerrain.isProbe(event)) {
			return;
		}
		if (event.getPlayer() instanceof ServerPlayer player && MINE_THROTTLE.accept(player)) {
			accrue(player, XP_PER_MINE);
		}
	}

	private static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && PLACE_THROTTLE.accept(player)) {
			accrue(player, XP_PER_PLACE);
		}
	}

	/**
	 * Example: nine breaks (4.5) plus one placement gives 4.9, so nothing is flushed; one more
	 * break gives 5.4, so 5 is awarded and about 0.4 stays pending.
	 */
	private static void accrue(ServerPlayer player, double amount) {
		if (!AwakenedAttachments.get(player).awakened()) {
			return;
		}
		double pending = PENDING.merge(player.getUUID(), amount, Double::sum);
		if (pending >= FLUSH_AT) {
			// Casting truncates, so only whole XP is awarded and the fraction carries over.
			int whole = (int) pending;
			PENDING.put(player.getUUID(), pending - whole);
			SkillSystem.award(player, whole);
		}
	}

	private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().getUUID();
		PENDING.remove(id);
		MINE_THROTTLE.clear(id);
		PLACE_THROTTLE.clear(id);
	}
}
