package com.fensaro.awakened.content.ruin;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.terrain.CarveReads;
import com.fensaro.awakened.core.terrain.TempTerrain;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/**
 * Ruin's terrain finisher. The ground opens eleven ticks after the cast, and
 * everything that stood on it goes down together.
 */
public final class RuinCollapseAbility extends RuinAbility {
	public static final String ID = "ruin_collapse";

	/** Telegraph length in ticks before the ground opens. */
	private static final int TELL = 11;
	private static final int COOLDOWN = 600;
	private static final double BASE_RADIUS = 16.0;
	private static final double MAX_RADIUS = 48.0;

	/** Drives the crater over the following server ticks. */
	private final RuinCollapseControl control = new RuinCollapseControl();

	/** A collapse waiting for its moment: when the ground opens, and how much to
	 *  hand back should it fail to collapse. */
	private record Tell(long landsAt, float cost) {}

	private final Map<UUID, Tell> tells = activeState();

	public RuinCollapseAbility() {
		super(ID, 70.0F, 10);
	}

	@Override
	public boolean activate(ServerPlayer player) {
		if (busy(player)) {
			return fail(player, "awakened.fail.busy");
		}

		ServerLevel level = player.level();
		long now = level.getGameTime();
		if (!player.onGround()) {
			return fail(player, "awakened.ruin.collapse_no_ground");
		}
		BlockPos feet = player.blockPosition();

		double radius = radius(player);
		int depth = depth(player);
		CarveReads reads = TempTerrain.reads(level, player);
		// Seeding from the feet and the game time gives each cast a different crater, even when
		// cast twice from the same spot.
		RuinCrater.Planner planner = RuinCrater.plan(level, feet, radius, depth, feet.asLong() ^ now, reads);
		// a floor that could not fall is refused before anything is carved
		if (!RuinCarve.pretends() && !planner.mayRot()) {
			return refused(player);
		}

		float burst = MasteryScaling.scaledDamage(1.0F, player, balanceKey());
		control.begin(player, level, planner, reads, radius, depth, burst);
		tells.put(player.getUUID(), new Tell(now + TELL, effectiveCost(player)));
		startCooldown(player, COOLDOWN);
		return true;
	}

	@Override
	public void serverTick(ServerPlayer player) {
		Tell tell = tells.get(player.getUUID());
		// The control is ticked every server tick, even with no tell held, so the carve, the fall
		// guard and the landings keep running after the tell is dropped. It reports false only at
		// launch, ten ticks in, while the tell is still held, so a refund is paid at most once.
		if (!control.tick(player) && tell != null) {
			// nothing fell: refund the cost and refuse the cast
			tells.remove(player.getUUID());
			resource(player).refund(player, tell.cost());
			refused(player);
			return;
		}
		// let go of the tell once the ground has opened
		if (tell != null && player.level().getGameTime() >= tell.landsAt()) {
			tells.remove(player.getUUID());
		}
	}

	/** Short lockout when there is nothing to bring down. */
	private boolean refused(ServerPlayer player) {
		// 40 ticks, against the full 600 started on a successful cast, so a refused cast costs
		// little time.
		startCooldown(player, 40);
		return fail(player, "awakened.ruin.nothing_to_rot");
	}

	/** Reach grows with mastery and ability power, up to a hard cap. */
	private static double radius(ServerPlayer player) {
		// Example: mastery 15 gives progress 0.5 and r = 32. Ability power 0.5 then gives 48. The
		// result never exceeds 64.
		double r = Mth.lerp(masteryProgress(player), BASE_RADIUS, MAX_RADIUS);
		return Math.min(MAX_RADIUS + 16.0, r * (1.0F + MasteryScaling.abilityPower(player)));
	}

	private static int depth(ServerPlayer player) {
		// 6 blocks at mastery 10 or below, 12 at 20 or above; mastery 15 gives 9.
		return (int) Math.round(Mth.lerp(masteryProgress(player), 6.0, 12.0));
	}

	private static double masteryProgress(ServerPlayer player) {
		// Mastery up to 10 counts as no progress; mastery 20 and above counts as full.
		int past = PowerService.data(player).masteryLevel() - 10;
		return Mth.clamp(past / 10.0, 0.0, 1.0);
	}

	@Override
	public com.fensaro.awakened.core.progression.AbilityScaling scalingInfo() {
		return com.fensaro.awakened.core.progression.AbilityScaling.of()
				.damage(1.0)
				.boostsRadius()
				.build();
	}

	@Override
	public boolean requiresFootingWhenRealistic() {
		return true; // stand on solid ground to pull out the floor
	}

	@Override
	protected boolean cancelsOnDimensionChange() {
		return true;
	}

	@Override
	public void clearPlayer(ServerPlayer player) {
		control.clear(player);
		super.clearPlayer(player);
	}
}
