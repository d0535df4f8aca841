/*
 * Keeps an ordered table of power id renames and applies it when a player's data is checked. The
 * LinkedHashMap keeps registration order, so a chain registered as a→b then b→c is walked in that
 * order. Each apply call first rewrites every rename in the server-wide ownership registry, then
 * migrates this player's own data and logs each change.
 */
package com.fensaro.awakened.core.power;

import com.fensaro.awakened.Awakened;
import com.fensaro.awakened.core.PowerOwnershipRegistry;
import com.fensaro.awakened.core.data.PowerData;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public final class PowerMigrations {

	private static final Map<String, String> RENAMES = new LinkedHashMap<>();

	private PowerMigrations() {
	}

	/**
	 * Registering the same old id again replaces its target but keeps its original place in the
	 * order.
	 */
	public static void rename(String oldId, String newId) {
		RENAMES.put(oldId, newId);
	}

	/**
	 * Returns true if at least one rename changed this player's data; with no renames registered
	 * it returns false without touching the ownership registry.
	 */
	public static boolean apply(ServerPlayer player, PowerData data) {
		if (RENAMES.isEmpty()) return false;

		RENAMES.forEach((from, to) -> PowerOwnershipRegistry.renameAll(player.level().getServer(), from, to));

		boolean migrated = false;

		for (Map.Entry<String, String> rename : RENAMES.entrySet()) {
			if (data.migratePowerId(rename.getKey(), rename.getValue())) {
				Awakened.LOGGER.info("Migrated power of {} from '{}' to '{}'", player.getName().getString(),
						rename.getKey(), rename.getValue());

				migrated = true;
			}
		}

		return migrated;
	}

}
