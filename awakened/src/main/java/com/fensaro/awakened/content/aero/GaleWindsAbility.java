package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.RealisticMovement;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Aerokinetic movement ability: a wind LEAP when not flying, and a burst dash while in
 * flight. Its server tick also drives glide and forced-glide upkeep.
 */
public final class GaleWindsAbility extends Ability {

	private static final float LEAP_COST = 10f;
	/** Leap impulse along the look direction. */
	private static final double LEAP_SPEED = 1.8;
	/** Minimum upward component of the leap impulse. */
	private static final double LEAP_UP = 0.62;
	/**
	 * This is the straight-line distance from take-off, vertical included, measured once
	 * LEAP_CHECK_TICKS have passed.
	 */
	private static final double LEAP_MASTERY_DISTANCE = 5.0;
	private static final int LEAP_CHECK_TICKS = 12;

	private record LeapTrack(Vec3 origin, long checkAtTick) {}

	private final Map<UUID, LeapTrack> leapChecks = playerState();

	public GaleWindsAbility() {
		super("aero_gale_winds", LEAP_COST, 2);
	}

	@Override
	public AbilityScaling scalingInfo() {
		return AbilityScaling.of()
				.boosts("glide_speed").build();
	}

	@Override
	public boolean clientDriven() {
		return true;
	}

	@Override
	public boolean requiresFootingWhenRealistic() {
		return false;
	}

	@Override
	public String activationAnimation(ServerPlayer player) {
		return null;
	}

	/** While flying: burst dash along the look direction. Otherwise: the wind leap. */
	@Override
	public boolean activate(ServerPlayer player) {
		if (GaleControl.isFlying(player)) {
			return burstDash(player);
		}
		return leap(player);
	}

	/**
	 * The wind LEAP: an impulse along the look direction with a guaranteed upward lift.
	 * Starts a tracker that awards mastery if the leap carried the player far enough.
	 */
	private boolean leap(ServerPlayer player) {
		if (RealisticMovement.blocksAirLaunch(player)) {
			return fail(player, "awakened.feedback.no_footing");
		}
		ServerLevel level = player.level();
		Vec3 feet = player.position();
		Vec3 impulse = player.getLookAngle().scale(LEAP_SPEED);
		// Only the vertical part is raised. Looking level, the impulse is (1.8 horizontal, 0.62
		// up).
		if (impulse.y < LEAP_UP) impulse = new Vec3(impulse.x, LEAP_UP, impulse.z);
		player.setDeltaMovement(impulse);
		// This flag makes the server send the new velocity to the client.
		player.hurtMarked = true;
		player.resetFallDistance();
		AeroVfx.leapRing(level, feet);
		AeroVfx.leapTrail(player);

		// A new leap replaces any pending check, restarting it from the new origin.
		leapChecks.put(player.getUUID(), new LeapTrack(feet, level.getGameTime() + LEAP_CHECK_TICKS));
		return true;
	}

	/** In-flight burst: adds thrust along where the player looks. */
	private boolean burstDash(ServerPlayer player) {
		Vec3 look = player.getLookAngle();
		Vec3 v = player.getDeltaMovement();
		// The thrust is added to the current velocity, so repeated dashes stack.
		player.setDeltaMovement(v.add(look.scale(GaleControl.DASH_SPEED)));
		player.hurtMarked = true;
		player.resetFallDistance();
		AeroVfx.flightBurst(player.level(), player.position().add(0, 1, 0));
		AeroVfx.leapTrail(player);
		return true;
	}

	@Override
	public void serverTick(ServerPlayer player) {
		PowerData data = PowerService.data(player);
		// tickSurf skips forced glides, so each kind of glide gets exactly one upkeep per tick.
		GaleControl.tickSurf(player, data);
		GaleControl.tickForcedGlide(player, data);

		LeapTrack track = leapChecks.get(player.getUUID());
		if (track != null && player.level().getGameTime() >= track.checkAtTick()) {
			leapChecks.remove(player.getUUID());
			if (player.position().distanceTo(track.origin()) >= LEAP_MASTERY_DISTANCE) {
				MasterySystem.awardUse(player);
			}
		}
	}

	@Override
	public void clearPlayer(ServerPlayer player) {
		// Flight and glide state is cleared before the base cleanup runs.
		GaleControl.clear(player); // disarm and revoke any granted flight
		super.clearPlayer(player);
	}
}
