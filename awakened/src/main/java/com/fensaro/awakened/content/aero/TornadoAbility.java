/*
 * Each cast finds a grounded point within RANGE, scales fling and both damages by mastery, and
 * registers a new TornadoZone both in the caster's list and with AeroAmbience. The zone's end
 * callback removes it from that list and drops the list from the map once empty, so the map only
 * holds casters with live zones.
 */
package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Summons a tornado zone at the aimed ground position, with mastery-scaled fling strength
 * and damage. Zones are tracked per caster and end when the caster is cleared; the
 * ability cancels on dimension change.
 */
public final class TornadoAbility extends Ability {
	private static final float COST = 22f;
	private static final double RANGE = 20.0;
	private static final double FLING_BASE = 1.35;
	private static final float TICK_DAMAGE_BASE = 2f;
	private static final float FLING_DAMAGE_BASE = 4f;

	private final Map<UUID, List<TornadoZone>> zones = playerState();

	public TornadoAbility() {
		super("aero_tornado", COST, 7);
	}

	@Override
	public AbilityScaling scalingInfo() {
		return AbilityScaling.of()
				.damage(FLING_DAMAGE_BASE)
				.value("fling", AbilityScaling.Unit.RAW, FLING_BASE)
				.build();
	}

	@Override
	protected boolean cancelsOnDimensionChange() {
		return true;
	}

	@Override
	public boolean activate(ServerPlayer player) {
		ServerLevel level = player.level();
		Vec3 target = AimUtil.groundedPosition(player, RANGE, 24);
		if (target == null) {
			return fail(player, "awakened.feedback.aero_no_ground");
		}
		double fling = MasteryScaling.scaled(FLING_BASE, player);
		float tickDamage = MasteryScaling.scaledDamage(TICK_DAMAGE_BASE, player, balanceKey());
		float flingDamage = MasteryScaling.scaledDamage(FLING_DAMAGE_BASE, player, balanceKey());

		PowerService.playAnimation(player, "aero_tornado_cast");

		AeroVfx.tornado(level, target);
		UUID id = player.getUUID();
		// A copy-on-write list iterates over a snapshot, so an end callback that removes zones
		// while clearPlayer is looping does not disturb the loop.
		List<TornadoZone> active = zones.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
		TornadoZone zone = new TornadoZone(level, target, player, fling, tickDamage, flingDamage,
				ended -> {
					active.remove(ended);
					// The two-argument remove only takes out the entry if it still maps to this
					// same list, so a callback from an emptied old list cannot drop a newer list
					// created by a later cast.
					if (active.isEmpty()) { zones.remove(id, active); }
				});
		active.add(zone);
		AeroAmbience.add(zone);
		return true;
	}

	@Override
	public void clearPlayer(ServerPlayer player) {
		// The list is read before super.clearPlayer runs, so its zones can still be ended even if
		// the base clearing drops this player's entry.
		List<TornadoZone> active = zones.get(player.getUUID());
		super.clearPlayer(player);
		if (active != null) {
			for (TornadoZone zone : active) { zone.end(); }
		}
	}
}
